/*
 * Defines, for JNA, a native struct holding a currentLine callback slot and then a uniffiFree
 * slot. @JvmField keeps them as plain fields, which JNA reads by reflection.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

@Structure.FieldOrder("currentLine", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceGlassesStateSupplier(
    @JvmField internal var currentLine: UniffiCallbackInterfaceGlassesStateSupplierMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Assigns both slots from other. Nothing is written to native memory until JNA writes the
     * structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceGlassesStateSupplier) {
        currentLine = other.currentLine
        uniffiFree = other.uniffiFree
    }

    internal class UniffiByValue(
        currentLine: UniffiCallbackInterfaceGlassesStateSupplierMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ) : UniffiVTableCallbackInterfaceGlassesStateSupplier(currentLine, uniffiFree), Structure.ByValue
}
