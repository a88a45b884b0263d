/*
 * Forwards one mapped call state to the bridge's core when run is called.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.CallState

// Relays a phone call state change to the core, if one is attached.
internal class PhoneStateJob private constructor() {
    private lateinit var bridge: MetaHardwareBridge
    private lateinit var mapped: CallState

    fun run() {
        // The second argument is always null here; with no core, nothing happens.
        bridge.core?.onCallStateChanged(mapped, null)
    }

    companion object {
        fun create(bridge: MetaHardwareBridge, mapped: CallState): PhoneStateJob = PhoneStateJob().also {
            it.bridge = bridge
            it.mapped = mapped
        }
    }
}
