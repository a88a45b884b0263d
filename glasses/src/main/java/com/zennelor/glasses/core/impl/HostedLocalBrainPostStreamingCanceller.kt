package com.zennelor.glasses.core.impl

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

/**
 * Streaming counterpart of [hostedLocalBrainPostCanceller]: suspends until cancelled; on
 * cancellation it `Call.cancel()`s the hosted local-brain streaming POST and rethrows.
 */
internal suspend fun hostedLocalBrainPostStreamingCanceller(call: Call) {
    try {
        awaitCancellation()
    } catch (t: Throwable) {
        // Mid-flight cancel: cancel the POST.
        call.cancel()
        // Rethrowing keeps the coroutine cancelled. Swallowing here would make the function return
        // normally.
        throw t
    }
}
