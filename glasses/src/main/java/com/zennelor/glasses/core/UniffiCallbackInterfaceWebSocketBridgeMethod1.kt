/*
 * JNA callback carrying one text argument as a by-value RustBuffer; the outcome is reported
 * through uniffiOutReturn and uniffiCallStatus.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceWebSocketBridgeMethod1 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `text`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
