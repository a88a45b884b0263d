/*
 * Lists the capabilities a device can declare, as six fixed singletons plus Custom.
 */
package com.zennelor.glasses.core

sealed class DeclaredCapability {
    object Camera : DeclaredCapability()
    object Microphone : DeclaredCapability()
    object Speaker : DeclaredCapability()
    object Location : DeclaredCapability()
    object Notifications : DeclaredCapability()
    object Display : DeclaredCapability()
    /**
     * Custom holds any capability outside the fixed six by name; equal names compare equal.
     */
    data class Custom(val name: String) : DeclaredCapability() {
        companion object
    }

    companion object
}
