/*
 * JNA callback delivering a hints value as a by-value RustBuffer; the implementation reports its
 * outcome through uniffiCallStatus.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHintsObserverMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `hints`: RustBuffer.ByValue,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
