package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("onStats", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceStatsObserver (
    @JvmField internal var onStats: UniffiCallbackInterfaceStatsObserverMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * ByValue subclass: JNA embeds the struct contents in the call instead of a pointer.
     */
    internal class UniffiByValue(
        onStats: UniffiCallbackInterfaceStatsObserverMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceStatsObserver(onStats, uniffiFree,), Structure.ByValue

   /**
    * Field-by-field copy; uniffiFree is copied too, so both instances share one free callback.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceStatsObserver) {
        onStats = other.onStats
        uniffiFree = other.uniffiFree
    }

}
