/*
 * Handles an error status by freeing the error buffer without reading it and returning a fixed
 * InternalException.
 */
package com.zennelor.glasses.core

internal object UniffiNullRustCallStatusErrorHandler :
    UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
