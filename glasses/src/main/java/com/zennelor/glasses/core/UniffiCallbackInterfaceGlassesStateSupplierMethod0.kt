/*
 * JNA callback type whose implementation hands back its result through the RustBuffer structure
 * passed as uniffiOutReturn.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceGlassesStateSupplierMethod0 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `uniffiOutReturn`: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
