/*
 * Describes one toggle as a mutable data class; since all six properties are var and feed equals
 * and hashCode, changing one changes the hash.
 */
package com.zennelor.glasses.core

public data class ToggleDefinition(
    public var key: String,
    public var label: String,
    public var description: String,
    public var icon: String,
    public var kind: ToggleValueKind,
    public var defaultValue: Boolean,
) {
    public companion object
}
