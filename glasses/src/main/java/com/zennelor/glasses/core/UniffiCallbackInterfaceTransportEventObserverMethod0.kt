/*
 * JNA callback with the same shape as the realtime observer's: one by-value event buffer, the
 * output pointer, then the call status.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceTransportEventObserverMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `event`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
