package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.BrowserSimTransport
import com.zennelor.glasses.core.ConnectionClient
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.SimulatorHint
import com.zennelor.glasses.core.VoiceClient
import com.zennelor.glasses.core.VoiceHint
import com.zennelor.glasses.core.VoiceHintStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Forwards the voice registry to the simulator as `app_voice_hints` frames.
 *
 * Using [distinctUntilChanged] on the combined (hints + stats) state
 * suppresses no-op flow emissions so we only emit on real changes OR when
 * [reEmitSnapshotAfterConnect] forces it.
 *
 * **Belt-and-braces flush.** One-shot emits at 2s/4s/7s after start.
 */
public class VoiceTransportBridge(
    private val transport: GlassesTransport,
    private val voice: VoiceClient,
    private val connection: ConnectionClient,
    private val scope: CoroutineScope,
) {
    public fun start() {
        // Only the browser simulator takes these frames. For any other transport nothing is
        // launched.
        val sim = transport as? BrowserSimTransport ?: return

        // Forward the voice registry + stats whenever either changes.
        // distinctUntilChanged suppresses duplicates from no-op flow ticks.
        voice.hints.combine(voice.stats) { hints, stats -> buildFrame(hints, stats) }
            .distinctUntilChanged()
            .onEach { sim.sendOutbound(it) }
            .launchIn(scope)

        // Re-emit the snapshot when the browser reconnects or the connection becomes active.
        scope.launch {
            // Each reconnect starts its re-emit in a separate child launch so the collector is
            // never held by its 3s of delays. Bursts from quick reconnects can overlap.
            connection.simulatorHint
                .filterIsInstance<SimulatorHint.BrowserReconnected>()
                .collect { scope.launch { reEmitSnapshotAfterConnect(sim) } }
        }

        // Every Active emission triggers a full three-frame burst, the same as a browser
        // reconnect.
        scope.launch {
            connection.state
                .filterIsInstance<GlassesState.Active>()
                .collect { scope.launch { reEmitSnapshotAfterConnect(sim) } }
        }

        // Belt-and-braces: one-shot emits at 2s / 4s / 7s after start.
        scope.launch {
            // Delays accumulate, so the frames go out 2s, 4s and 7s after start. These reads take
            // the current values directly and skip distinctUntilChanged, so identical frames may
            // be resent.
            for (delayMs in longArrayOf(2_000, 2_000, 3_000)) {
                delay(delayMs)
                sim.sendOutbound(buildFrame(voice.hints.value, voice.stats.value))
            }
        }
    }

    /**
     * Sends three frames, at 0s, 1s and 3s after the call.
     */
    private suspend fun reEmitSnapshotAfterConnect(sim: BrowserSimTransport) {
        // Sends right away, then again after 1s and after a further 2s.
        sim.sendOutbound(buildFrame(voice.hints.value, voice.stats.value))
        for (delayMs in longArrayOf(1_000, 2_000)) {
            delay(delayMs)
            sim.sendOutbound(buildFrame(voice.hints.value, voice.stats.value))
        }
    }

    private fun buildFrame(
        hints: List<VoiceHint>,
        stats: Map<String, VoiceHintStats>,
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("type", JsonPrimitive("app_voice_hints"))
        put("hints", buildJsonArray {
            hints.forEach { h ->
                val s = stats[h.id]
                add(buildJsonObject {
                    put("id", JsonPrimitive(h.id))
                    put("phrase", JsonPrimitive(h.phrase))
                    put("label", JsonPrimitive(h.label))
                    put("stops", JsonArray(h.stops.map { JsonPrimitive(it) }))
                    put("is_active", JsonPrimitive(h.isActive))
                    put("has_handler", JsonPrimitive(h.hasHandler))
                    // A hint with no stats entry reports zero fires and a JSON null last-fired
                    // time rather than omitting the fields.
                    put("fired_count", JsonPrimitive(s?.firedCount ?: 0L))
                    put("last_fired_at_ms", s?.lastFiredAtMs?.let { JsonPrimitive(it) } ?: JsonNull)
                })
            }
        })
    }
}
