package com.zennelor.glasses.core.impl

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

/**
 * Suspends until cancelled; on cancellation it `Call.cancel()`s the hosted local-brain POST
 * and rethrows.
 */
internal suspend fun hostedLocalBrainPostCanceller(call: Call) {
    // awaitCancellation only exits by throwing, so the catch always runs.
    try {
        awaitCancellation()
    } catch (t: Throwable) {
        call.cancel()
        throw t
    }
}
