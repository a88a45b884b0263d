package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.BrowserSimTransport
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.ObservabilityClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Default [ObservabilityClient] — pure event-emission, zero state.
 *
 * Sim-only: on a non-[BrowserSimTransport], the wrapped
 * `block` still executes but no event is emitted. This keeps app code
 * uniform whether the app is running in the simulator or not —
 * the AI call works, the sim just doesn't see its timing.
 *
 * Failure path: on exception, emits an `ai_call_end` frame with
 * `success=false` and `error_class` / `error_message` populated from
 * the thrown cause, then rethrows. The wrapper never hides errors.
 */
internal class DefaultObservabilityClient(
    private val transport: GlassesTransport,
) : ObservabilityClient {

    override suspend fun <T> aiCall(
        label: String,
        metadata: Map<String, String>,
        failureReason: ((T) -> String?)?,
        block: suspend () -> T,
    ): T {
        // Null on other transports, making both sends no-ops.
        val sim = transport as? BrowserSimTransport
        sim?.sendOutbound(startFrame(label, metadata))
        // Taken after the start send, so that send isn't timed.
        val startNs = System.nanoTime()
        // Tracks exception + app-level failure independently so the
        // end frame can distinguish "block returned a failure value"
        // from "block threw an exception".
        var exc: Throwable? = null
        var failureMessage: String? = null
        try {
            val result = block()
            // Run the caller's failure-detector to extract a failure
            // reason from the result. A throwing detector counts as no failure.
            failureMessage = failureReason?.let { f -> runCatching { f(result) }.getOrNull() }
            return result
        } catch (t: Throwable) {
            exc = t
            throw t
        } finally {
            // In finally so returning and throwing calls both get an end frame; integer division
            // truncates, e.g. 1_999_999 ns gives 1 ms.
            val durationMs = (System.nanoTime() - startNs) / 1_000_000
            sim?.sendOutbound(endFrame(label, durationMs, exc, failureMessage))
        }
    }

    private fun startFrame(label: String, metadata: Map<String, String>): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("ai_call_start"))
        put("label", JsonPrimitive(label))
        // Empty metadata omits the key.
        if (metadata.isNotEmpty()) {
            put("metadata", buildJsonObject {
                for ((k, v) in metadata) put(k, JsonPrimitive(v))
            })
        }
    }

    private fun endFrame(
        label: String,
        durationMs: Long,
        error: Throwable?,
        returnedFailure: String?,
    ): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("ai_call_end"))
        put("label", JsonPrimitive(label))
        put("duration_ms", JsonPrimitive(durationMs))
        put("success", JsonPrimitive(error == null && returnedFailure == null))
        // Returned-failure path: caller's failureReason detector extracted a
        // non-null reason from the block's return value. Capped to keep
        // frames bounded.
        if (returnedFailure != null && error == null) {
            // A returned reason fills error_class, never error_message, and only when nothing was
            // thrown.
            put("error_class", JsonPrimitive(returnedFailure.take(64)))
        }
        if (error != null) {
            // Anonymous classes have no simple name.
            put("error_class", JsonPrimitive(error::class.simpleName ?: "Throwable"))
            // First message line only, capped at 200 chars; a null or empty message leaves
            // error_message out.
            val msg = error.message?.lineSequence()?.firstOrNull()?.take(200).orEmpty()
            if (msg.isNotEmpty()) put("error_message", JsonPrimitive(msg))
        }
    }
}
