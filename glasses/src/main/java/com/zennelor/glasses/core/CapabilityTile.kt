/*
 * Mutable tile record pairing a DeclaredCapability with its label, icon and tile state.
 */
package com.zennelor.glasses.core

data class CapabilityTile(
    var id: String,
    var kind: DeclaredCapability,
    var label: String,
    var icon: String,
    var state: CapabilityTileState) {
    companion object {}
}
