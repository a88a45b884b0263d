/*
 * State of a capability tile: active, unavailable or pending.
 */
package com.zennelor.glasses.core

enum class CapabilityTileState {
    ACTIVE, UNAVAILABLE, PENDING;

    companion object {}
}
