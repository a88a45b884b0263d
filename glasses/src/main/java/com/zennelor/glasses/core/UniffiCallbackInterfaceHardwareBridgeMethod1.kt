/*
 * JNA callback signature with a Long uniffiHandle and a by-value requestId; the parameter order
 * must match the native function pointer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod1 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `requestId`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
