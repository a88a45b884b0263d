package com.zennelor.glasses.core

/**
 * A single toggle entry exposed by capabilities for rendering in UI.
 *
 * @param id Stable key.
 * @param label User-visible label.
 * @param description Helper text under the toggle.
 * @param value Current value.
 * @param icon Icon name.
 * @param kind Right-hand control selection; defaults to a simple boolean.
 */
public data class ToggleEntry(
    val id: String,
    val label: String,
    val description: String?,
    val value: Boolean,
    val icon: String,
    val kind: ToggleEntryKind = ToggleEntryKind.Bool,
)
