/*
 * JNA callback with a single by-value requestId buffer; its outcome is reported through
 * uniffiOutReturn and uniffiCallStatus.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod3 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `requestId`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
