package com.zennelor.glasses.core

import android.util.Log
import com.zennelor.glasses.core.assistant.AssistantEvent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Debug-mode outbound-events WebSocket to the backend.
 *
 * Forwards this app's own [EventLogger] stream as `debug_event` frames.
 *
 * ## Connection
 *  - The live session endpoint is resolved by probing the transport-layer
 *    `/whoami`: `transportEndpoint` is preferred, else the URL is built as
 *    `<ws-base>/ws/<sessionId>`. The endpoint is re-probed on every
 *    (re)connect.
 *  - A `session_init` frame is sent first, then the spooled frames.
 *
 * ## `debug_event` types
 *  - `"log"` — breadcrumb from the app's logger
 *  - `"assistant.<kind>"` — voice-assistant lifecycle (the lowercased
 *    [AssistantEvent] class name)
 *  - `"assistant.error"`, `"assistant.local_model_required"`
 *  - `"toggle"` / `"coexistence"` / `"unrecognized_utterance"`
 *  - severity: `"debug" | "info" | "warn" | "error"`
 *
 * ## Resilience
 * The probe and connect run off the caller's path on [scope]; a failed
 * probe, a refused dial or a dropped socket reconnects on backoff and never
 * throws into the caller.
 */
class BackendDebugChannel(
    private val eventLogger: EventLogger,
    /** Transport-layer `/whoami` URL probed for the session endpoint. */
    private val whoamiUrl: String,
    /** `clientId` carried in the wire `session_init`. */
    private val clientId: String,
    /** Device install id passed into the `session_init` frame. */
    private val deviceInstallId: String?,
    /** Project install id passed into the `session_init` frame. */
    private val projectInstallId: String?,
    /** OkHttp client used for the probe and the socket. */
    private val http: OkHttpClient,
    /** Scope the forwarding, connect and breadcrumb coroutines run in. */
    private val scope: CoroutineScope,
    /**
     * Invoked with the full inbound inject envelope when one arrives over
     * the debug socket. A breadcrumb for it is emitted first, so it is also
     * forwarded back to the backend.
     */
    private val onInject: ((JsonObject) -> Unit)? = null,
) {

    /**
     * Shared by the probe and inbound parsing. Unknown keys and loosely formatted JSON do not fail
     * the parse.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Current live socket; null between reconnects (sends spool into [pending]). */
    @Volatile private var socket: WebSocket? = null

    @Volatile private var started: Boolean = false

    /** Forwarding collector launched by [start]; cancelled by [stop]. */
    @Volatile private var collector: Job? = null

    /** Bounded outbound spool; drained in order on (re)connect. Guarded by [pendingLock]. */
    private val pending = ArrayDeque<String>()
    private val pendingLock = Any()

    /** Begin the forward+connect lifecycle. Idempotent. */
    fun start() {
        // The flag flips under the lock, so concurrent [start] calls launch the collector and the
        // connect loop only once.
        synchronized(pendingLock) {
            if (started) return
            started = true
        }
        // Forward every EventLogger event, in order, regardless of connection
        // state; frames spool while offline.
        collector = scope.launch {
            // A frame that fails to build is dropped without ending the collection.
            eventLogger.events.collect { event ->
                runCatching { enqueue(toDebugFrame(event)) }
            }
        }
        scope.launch { connectLoop() }
    }

    /** Close the socket and end the connect loop. Idempotent. */
    fun stop() {
        synchronized(pendingLock) {
            if (!started) return
            started = false
            // Spooled frames are discarded on stop, not kept for a later start.
            pending.clear()
            collector?.cancel()
            collector = null
        }
        // 1000 is the normal-closure status code.
        runCatching { socket?.close(1000, "stop") }
        socket = null
    }

    // ── Lifecycle (off the caller's critical path) ────────────────────────────

    private suspend fun connectLoop() {
        var backoffMs = MIN_BACKOFF_MS
        while (isStarted()) {
            // A probe that throws and one that returns null are both treated as a failure.
            val wsUrl = runCatching { probeSessionEndpoint() }.getOrNull()
            if (wsUrl == null) {
                // Probe failed; back off and retry.
                delay(backoffMs)
                // A failed probe doubles the wait the same way, up to [MAX_BACKOFF_MS].
                backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                continue
            }
            // Dial; return once the socket closes/fails, then reconnect.
            val opened = runCatching { openAndRun(wsUrl) }.getOrDefault(false)
            // The backoff resets only after a socket actually opened. Repeated refusals keep
            // doubling: 1s, 2s, 4s, 8s, 16s, then 30s, since 32s is capped.
            backoffMs = if (opened) MIN_BACKOFF_MS else (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            // No wait after [stop], so the loop exits at the next check.
            if (isStarted()) delay(backoffMs)
        }
    }

    /** Dial [wsUrl], run until it closes/errors; return whether it ever opened. */
    private suspend fun openAndRun(wsUrl: String): Boolean {
        val closed = CompletableDeferred<Unit>()
        var opened = false
        val ws = http.newWebSocket(
            Request.Builder().url(wsUrl).build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // Set on an OkHttp thread and read only after [closed] completes, which
                    // happens after this callback.
                    opened = true
                    val live = synchronized(pendingLock) {
                        if (!started) {
                            false
                        } else {
                            // Handshake first, then flush the spool. Wrap in runCatching:
                            // onOpen runs on an OkHttp thread; a throw here (e.g. a send
                            // on a half-open socket) must not crash the glasses app.
                            runCatching {
                                ws.send(sessionInitFrame())
                                flushPending(ws)
                            }
                            socket = ws
                            true
                        }
                    }
                    if (!live) {
                        runCatching { ws.close(1000, "stop") }
                        return
                    }
                    Log.i(TAG, "debug channel: connected")
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    runCatching { handleInbound(text) }
                }

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    // Answers the peer's close with a normal code so OkHttp proceeds to onClosed
                    // and the wait ends.
                    runCatching { ws.close(1000, null) }
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    socket = null
                    // Only one of onClosed or onFailure is expected to end the wait; the guard
                    // keeps a second call a no-op.
                    if (!closed.isCompleted) closed.complete(Unit)
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    socket = null
                    Log.i(TAG, "debug channel: disconnected (${t.javaClass.simpleName})")
                    if (!closed.isCompleted) closed.complete(Unit)
                }
            },
        )
        try {
            // Suspends until onClosed or onFailure fires. Scope cancellation surfaces here as an
            // exception.
            closed.await()
        } catch (e: Throwable) {
            // Cancelled mid-await — tear the socket down and rethrow.
            runCatching { ws.cancel() }
            socket = null
            throw e
        }
        // The listener has already ended the session, so this only releases OkHttp's resources.
        // Clearing [socket] makes later sends spool instead of going to a dead socket.
        runCatching { ws.cancel() }
        socket = null
        return opened
    }

    // ── Frame build + send ────────────────────────────────────────────────────

    /** Build the wire `session_init` frame. Delegates to [debugSessionInitFrame]. */
    internal fun sessionInitFrame(): String =
        debugSessionInitFrame(clientId, deviceInstallId, projectInstallId)

    /**
     * Send [frame] immediately if connected, else spool it (bounded, drops
     * oldest) for flush on next connect. Safe before any connection.
     */
    internal fun enqueue(frame: String) {
        // Reads [socket] once, so a reconnect clearing it between the check and the send cannot
        // cause a null dereference.
        synchronized(pendingLock) {
            val live = socket
            if (live != null && live.send(frame)) return
            // Keeps at most [MAX_PENDING] frames. With 256 spooled, the next frame evicts the
            // oldest.
            while (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(frame)
        }
    }

    internal fun flushPending(ws: WebSocket) {
        // Copies and clears under the lock, then sends outside it, so [enqueue] callers never wait
        // on network writes.
        val drained = synchronized(pendingLock) {
            val copy = pending.toList()
            pending.clear()
            copy
        }
        // Each send is wrapped separately, so one failing frame does not stop the rest of the
        // flush.
        for (f in drained) runCatching { ws.send(f) }
    }

    /** Handle one inbound frame as classified by [classifyDebugInbound]. */
    internal fun handleInbound(text: String) {
        when (val verdict = classifyDebugInbound(text)) {
            is DebugInbound.Ignore, is DebugInbound.Ack -> Unit
            // Breadcrumb first so it forwards to the backend, then hand the
            // envelope to [onInject].
            is DebugInbound.Inject -> {
                emitFront(verdict.label)
                val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                    ?: return  // breadcrumb kept; nothing to inject.
                onInject?.invoke(obj)
            }
        }
    }

    /**
     * Read under the same lock that [start] and [stop] use to flip the flag.
     */
    private fun isStarted(): Boolean = synchronized(pendingLock) { started }

    /**
     * Put a marker into this app's own breadcrumb stream. It then flows back
     * to the backend through the normal forward subscription.
     */
    private fun emitFront(message: String) {
        scope.launch { eventLogger.emit(RuntimeEvent.Log(LogLevel.INFO, message)) }
    }

    // ── Canonical debug_event mapping ─────────────────────────────────────────

    /**
     * Map a [RuntimeEvent] to the debug-channel wire frame, delegating to
     * [debugEventFrame].
     */
    internal fun toDebugFrame(event: RuntimeEvent): String {
        val (eventType, severity, message) = when (event) {
            is RuntimeEvent.Log ->
                Triple("log", event.level.toWireSeverity(), event.message)
            is RuntimeEvent.Assistant -> assistantWire(event.event)
            is RuntimeEvent.ToggleChanged ->
                Triple("toggle", "info", "toggle ${event.key}")
            is RuntimeEvent.CoexistenceWarning ->
                Triple("coexistence", "warn", "coexistence: ${event.blocked} — ${event.reason}")
            is RuntimeEvent.UnrecognizedUtterance ->
                Triple("unrecognized_utterance", "debug", "unrecognized utterance")
        }
        return debugEventFrame(eventType, severity, message)
    }

    /**
     * `assistant.<kind>` debug-event mapping for an [AssistantEvent].
     * `Error` and `LocalModelRequired` map to their own types; any other
     * event uses its lowercased class name.
     */
    private fun assistantWire(event: AssistantEvent): Triple<String, String, String> =
        when (event) {
            is AssistantEvent.Error ->
                Triple("assistant.error", "warn", "assistant error [${event.kind}]: ${event.message}")
            is AssistantEvent.LocalModelRequired ->
                Triple(
                    "assistant.local_model_required",
                    "warn",
                    "local model required: ${event.modelId} (${event.reason}) — ${event.spokenMessage}",
                )
            else -> {
                // An anonymous event class has no simple name and falls back to "event". A class
                // named `Foo` yields type "assistant.foo".
                val kind = event::class.simpleName ?: "event"
                Triple("assistant.${kind.lowercase()}", "info", "assistant: $kind")
            }
        }

    private fun LogLevel.toWireSeverity(): String = when (this) {
        // The wire has only four severities, so VERBOSE folds into "debug".
        LogLevel.VERBOSE, LogLevel.DEBUG -> "debug"
        LogLevel.INFO -> "info"
        LogLevel.WARN -> "warn"
        LogLevel.ERROR -> "error"
    }

    // ── Probe the backend for the live session endpoint ───────────────────────

    /**
     * Call the transport-layer `/whoami` once and pull the live debug-socket
     * URL out of it: prefer `transportEndpoint`; fall back to building
     * `<ws-base>/ws/<sessionId>`. Returns null on any failure — the caller
     * backs off + retries. Never throws.
     */
    private suspend fun probeSessionEndpoint(): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Derives from [http] but applies a 1500 ms limit to the probe only, so a hung
            // `/whoami` call cannot stall reconnects for long.
            val quick = http.newBuilder()
                .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
            // execute() blocks the thread, which is why the probe runs on Dispatchers.IO.
            val resp = quick.newCall(Request.Builder().url(whoamiUrl).get().build()).execute()
            resp.use {
                // Returning from inside use still closes the response.
                if (!it.isSuccessful) return@withContext null
                val text = it.body?.string() ?: return@withContext null
                val obj = json.parseToJsonElement(text).jsonObject
                // A missing, non-string-primitive or JSON-null `transportEndpoint` gives null and
                // falls through to `sessionId`.
                val transport = (obj["transportEndpoint"] as? JsonPrimitive)?.contentOrNull
                if (transport != null) return@withContext transport
                val sessionId = (obj["sessionId"] as? JsonPrimitive)?.contentOrNull
                // A `sessionId` of "abc" yields "$DEFAULT_WS_BASE/ws/abc". With neither field
                // present, the probe returns null.
                sessionId?.let { "$DEFAULT_WS_BASE/ws/$it" }
            }
        }.getOrNull()
    }

    companion object {
        private const val TAG = "Zennelor"
        /** Max spooled frames held while disconnected; oldest dropped first. */
        private const val MAX_PENDING = 256
        /** Connect, read and call timeout for the `/whoami` probe. */
        private const val PROBE_TIMEOUT_MS = 1500L
        private const val MIN_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        /** Default transport-layer `/whoami` URL on the local machine. */
        const val DEFAULT_MCP_WHOAMI_URL: String =
            "http://localhost:31337/whoami"

        /** Base for the `/ws/<sessionId>` URL built from a probed `sessionId`. */
        private const val DEFAULT_WS_BASE = "wss://api.debug-backend.example"
    }
}
