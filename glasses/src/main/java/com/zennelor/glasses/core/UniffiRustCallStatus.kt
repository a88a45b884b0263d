/*
 * Mirrors a native record holding a one-byte code and an error buffer, and reads the code as
 * success (0), error (1) or panic (2).
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("code", "error_buf")
public open class UniffiRustCallStatus : Structure() {
    @JvmField
    var code: Byte = 0

    @JvmField
    var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    /**
     * Any other code leaves all three flags false.
     */
    val isSuccess: Boolean
        get() = code.toInt() == 0

    val isError: Boolean
        get() = code.toInt() == 1

    val isPanic: Boolean
        get() = code.toInt() == 2

    companion object {
        /**
         * Builds a by-value status from a code and a buffer; for example, create(1, buf) gives
         * isError true.
         */
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue =
            UniffiRustCallStatus.ByValue().also { callStatus ->
                callStatus.code = code
                callStatus.error_buf = errorBuf
            }
    }
}
