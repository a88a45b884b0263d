package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.BrowserSimTransport
import com.zennelor.glasses.core.ConnectionClient
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.SimulatorHint
import com.zennelor.glasses.core.ToggleClient
import com.zennelor.glasses.core.ToggleSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Forwards toggle state from [ToggleClient] to the browser simulator. When [transport] is not a
 * [BrowserSimTransport], [start] is a no-op.
 *
 * Three signals are bridged:
 *  1. Every [RuntimeEvent.ToggleChanged] on [eventLogger] is pushed out as a `runtime_event`
 *     wire frame.
 *  2. Every [SimulatorHint.BrowserReconnected] sends a full toggle-state snapshot to the browser.
 *  3. Every [GlassesState.Active] after the first one sends the snapshot again.
 */
class ToggleTransportBridge(
    private val transport: GlassesTransport,
    private val eventLogger: EventLogger,
    private val toggles: ToggleClient,
    private val connection: ConnectionClient,
    private val scope: CoroutineScope,
) {
    /**
     * Each call launches another three collectors in scope, so calling it twice sends every frame
     * twice.
     */
    fun start() {
        val sim = transport as? BrowserSimTransport ?: return

        // 1. One wire frame per toggle change.
        scope.launch {
            eventLogger.events
                .filterIsInstance<RuntimeEvent.ToggleChanged>()
                .collect { ev ->
                    sim.sendOutbound(
                        buildToggleFrame(ev.key, ev.oldValue, ev.newValue, ev.source),
                    )
                }
        }

        // 2. Publish the current snapshot if the browser reconnects.
        scope.launch {
            connection.simulatorHint
                .filterIsInstance<SimulatorHint.BrowserReconnected>()
                .collect { emitSnapshot(sim) }
        }

        // 3. Publish the current snapshot on each later Active state.
        scope.launch {
            // The drop counts only Active states, so the first Active sends no snapshot and every
            // later one does; other states in between never shift the count.
            connection.state
                .filterIsInstance<GlassesState.Active>()
                .drop(1) // skip the first Active state
                .collect { emitSnapshot(sim) }
        }
    }

    private fun emitSnapshot(sim: BrowserSimTransport) {
        val current = toggles.state.value
        for ((key, value) in current) {
            // Snapshot frames carry the same value as old and new and are tagged UI, so the
            // browser receives them in the same shape as live changes; an empty toggle map sends
            // nothing.
            sim.sendOutbound(buildToggleFrame(key, value, value, ToggleSource.UI))
        }
    }

    private fun buildToggleFrame(
        key: String,
        oldValue: JsonElement,
        newValue: JsonElement,
        source: ToggleSource,
    ): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("runtime_event"))
        put("kind", JsonPrimitive("ToggleChanged"))
        put("key", JsonPrimitive(key))
        put("oldValue", oldValue)
        put("newValue", newValue)
        // The wire value is the lowercased enum name, for example UI becomes "ui", so renaming a
        // constant changes what the browser receives.
        put("source", JsonPrimitive(source.name.lowercase()))
    }
}
