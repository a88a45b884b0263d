/*
 * Lays out, for JNA, a native struct with a nowMs callback slot and then a uniffiFree slot.
 * uniffiSetValue copies both slots, and UniffiByValue is the by-value form.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("nowMs", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceClock(
    @JvmField internal var nowMs: UniffiCallbackInterfaceClockMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Copies references only, and native memory changes on JNA's next write.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceClock) {
        nowMs = other.nowMs
        uniffiFree = other.uniffiFree
    }

    internal class UniffiByValue(
        nowMs: UniffiCallbackInterfaceClockMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceClock(nowMs, uniffiFree), Structure.ByValue
}
