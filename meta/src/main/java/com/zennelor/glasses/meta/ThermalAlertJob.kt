/*
 * Forwards one thermal severity to the bridge's core when run is called.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.ThermalSeverity

// Relays a thermal alert to the core, if one is attached.
internal class ThermalAlertJob private constructor() {
    private lateinit var bridge: MetaHardwareBridge
    private lateinit var severity: ThermalSeverity

    fun run() {
        bridge.core?.onThermalAlert(severity)
    }

    companion object {
        /**
         * Sole construction path, as the constructor is private; it sets both fields so run never
         * reads an uninitialized one.
         */
        fun create(bridge: MetaHardwareBridge, severity: ThermalSeverity): ThermalAlertJob =
            ThermalAlertJob().also {
                it.bridge = bridge
                it.severity = severity
            }
    }
}
