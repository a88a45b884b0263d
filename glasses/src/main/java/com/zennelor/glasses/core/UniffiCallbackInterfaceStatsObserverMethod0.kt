/*
 * JNA callback delivering stats as a by-value RustBuffer; the structure itself, not a pointer to
 * it, crosses the native boundary.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceStatsObserverMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `stats`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
