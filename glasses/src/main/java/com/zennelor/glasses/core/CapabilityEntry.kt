/*
 * Immutable record of one capability: its kind, label, icon and availability.
 */
package com.zennelor.glasses.core

import java.util.UUID

data class CapabilityEntry(
    val id: String = UUID.randomUUID().toString(),
    val kind: CapabilityKind,
    val label: String,
    val icon: String,
    val availability: CapabilityAvailability = CapabilityAvailability.Active,
)
