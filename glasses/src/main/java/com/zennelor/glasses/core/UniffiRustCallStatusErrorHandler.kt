/*
 * Turns the error buffer of a failed call into an error of type E.
 */
package com.zennelor.glasses.core

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
