package com.zennelor.glasses.core

import kotlin.Result
import kotlin.coroutines.Continuation

// Resumes the coroutine waiting on a Rust future with the poll result.
object uniffiRustFutureContinuationCallbackImpl: UniffiRustFutureContinuationCallback {
    override fun callback(`data`: Long,`pollResult`: Byte,) {
        // Removing the entry means each continuation is found and resumed only once.
        val continuation = uniffiContinuationHandleMap.remove(data) as Continuation<Byte>
        continuation.resumeWith(Result.success(pollResult))
    }
}
