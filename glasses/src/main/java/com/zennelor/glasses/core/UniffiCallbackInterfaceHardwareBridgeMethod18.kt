/*
 * JNA callback whose result is a single byte, written through the ByteByReference given as
 * uniffiOutReturn.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback
import com.sun.jna.ptr.ByteByReference

internal interface UniffiCallbackInterfaceHardwareBridgeMethod18 : Callback {
    fun callback(
        `uniffiHandle`: Long,
        `uniffiOutReturn`: ByteByReference,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
