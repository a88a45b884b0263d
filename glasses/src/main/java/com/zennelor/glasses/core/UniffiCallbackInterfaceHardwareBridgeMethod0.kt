/*
 * JNA callback type taking a Long uniffiHandle and a by-value requestId buffer, then reporting
 * through uniffiOutReturn and uniffiCallStatus.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `requestId`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
