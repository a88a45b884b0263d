/*
 * Forwards one app lifecycle state to the bridge's core when run is called; with no core attached
 * the call does nothing.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.AppLifecycleState

// Relays an app lifecycle change to the core, if one is attached.
internal class LifecycleChangedJob private constructor() {
    private lateinit var bridge: MetaHardwareBridge
    private lateinit var next: AppLifecycleState

    fun run() {
        bridge.core?.onAppLifecycleChanged(next)
    }

    companion object {
        /**
         * The only way to build an instance, since the constructor is private; both fields are set
         * here.
         */
        fun create(bridge: MetaHardwareBridge, next: AppLifecycleState): LifecycleChangedJob =
            LifecycleChangedJob().also {
                it.bridge = bridge
                it.next = next
            }
    }
}
