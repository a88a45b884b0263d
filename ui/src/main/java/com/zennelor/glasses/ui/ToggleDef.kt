/*
 * Immutable record grouping one toggle's key, label, description, icon, ToggleEntryKind and
 * default boolean; data-class equality compares all six fields.
 */
package com.zennelor.glasses.ui

import com.zennelor.glasses.core.ToggleEntryKind

internal data class ToggleDef(
    val key: String,
    val label: String,
    val description: String,
    val icon: String,
    val kind: ToggleEntryKind,
    val defaultValue: Boolean,
)
