/*
 * JNA callback taking a by-value sound buffer and a Float volume passed as a native float, with no
 * requestId argument.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod15 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `sound`: RustBuffer.ByValue,
        `volume`: Float,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
