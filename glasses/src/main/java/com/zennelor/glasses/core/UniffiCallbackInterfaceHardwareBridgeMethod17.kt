/*
 * Callback shape identical to Method12, Method14 and Method16: uniffiHandle, the uniffiOutReturn
 * pointer, then uniffiCallStatus.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceHardwareBridgeMethod17 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `uniffiOutReturn`: Pointer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
