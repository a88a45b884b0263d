/*
 * Closed set of capability kinds: the fixed kinds are singletons, and Other carries a free-form
 * name.
 */
package com.zennelor.glasses.core

sealed interface CapabilityKind {
    data object Camera : CapabilityKind
    data object Microphone : CapabilityKind
    data object Speaker : CapabilityKind
    data object Location : CapabilityKind
    data object Notifications : CapabilityKind
    data object Display : CapabilityKind
    /**
     * Equality compares name, so two Other values with the same name are equal.
     */
    data class Other(val name: String) : CapabilityKind
}
