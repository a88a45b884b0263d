/*
 * JNA callback handing one event to the implementation as a by-value RustBuffer, with the outcome
 * reported via uniffiCallStatus.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceRealtimeObserverMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `event`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
