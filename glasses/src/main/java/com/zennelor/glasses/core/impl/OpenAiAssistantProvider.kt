package com.zennelor.glasses.core.impl

import android.util.Log
import com.zennelor.glasses.core.AudioClient
import com.zennelor.glasses.core.BridgeLogLevel
import com.zennelor.glasses.core.Clock
import com.zennelor.glasses.core.CompactionSink
import com.zennelor.glasses.core.GlassesStateSupplier
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.LogSink
import com.zennelor.glasses.core.OutgoingAudioFidelity
import com.zennelor.glasses.core.RealtimeAudioSink
import com.zennelor.glasses.core.RealtimeCompactionPolicy
import com.zennelor.glasses.core.RealtimeConfig
import com.zennelor.glasses.core.RealtimeEvent
import com.zennelor.glasses.core.RealtimeToolDef
import com.zennelor.glasses.core.RealtimeToolSink
import com.zennelor.glasses.core.RealtimeTurn
import com.zennelor.glasses.core.RealtimeTurnDetection
import com.zennelor.glasses.core.RealtimeVoiceCore
import com.zennelor.glasses.core.WebSocketBridge
import com.zennelor.glasses.core.assistant.AssistantCatalog
import com.zennelor.glasses.core.assistant.AssistantConfig
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.HistoryCompaction
import com.zennelor.glasses.core.assistant.ReasoningEffort
import com.zennelor.glasses.core.assistant.ToolResult
import com.zennelor.glasses.core.assistant.Turn
import com.zennelor.glasses.core.assistant.TurnDetection
import com.zennelor.glasses.core.assistantDefaultModel
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * Cloud provider runtime for managed realtime models: drives the native [RealtimeVoiceCore] over
 * the gateway of [backing] and turns its [RealtimeEvent]s into [AssistantEvent]s.
 *
 * The core never opens sockets: it is handed an OkHttp [WebSocketBridge] that adds the gateway auth
 * headers, a speaker sink (PCM to the glasses through [transport]), a tool sink (runs the config's
 * tool bodies and submits their results), an event observer, the glasses-state supplier, a
 * compaction sink ([OpenAiSummarizer], or the app's [HistoryCompaction.Custom]), a log sink and a
 * clock. Mic chunks from [audio] stream to the core while connected.
 *
 * With [AssistantConfig.persistentMemory] the user's profile is loaded at start (from the app's
 * [AssistantConfig.memoryStore], else the gateway memory endpoint), rendered into the memory
 * preamble, and regenerated from the session's turns at stop.
 *
 * Inject envelopes on [debugInjectBus] (JSON objects with a `text`, or `transcript`, field) go to
 * the model as a user turn, or as system context when their `role` is `"system"`.
 */
class OpenAiAssistantProvider(
    private val config: AssistantConfig,
    private val provider: AssistantProvider.Managed,
    private val backing: AssistantBacking,
    private val audio: AudioClient,
    private val transport: GlassesTransport,
    private val debugInjectBus: SharedFlow<JsonObject>?,
    private val scope: CoroutineScope,
    private val onAssistantEvent: (AssistantEvent) -> Unit,
    /** The socket dropped mid-session; the core is re-attaching. */
    private val onReconnecting: () -> Unit,
    /** A re-attach completed. */
    private val onActive: () -> Unit,
    /** The session must end (silence timeout, or the core ended it). */
    private val onStop: () -> Unit,
    private val onAudioLevel: (Float) -> Unit,
    private val glassesState: (() -> String)?,
) : AssistantProviderRuntime {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    @Volatile private var core: RealtimeVoiceCore? = null
    @Volatile private var connected = false
    /** Set while this side closes the socket, so the close is not taken for a drop. */
    @Volatile private var closing = false

    private var micJob: Job? = null
    private var injectJob: Job? = null
    private var memoryLoad: Job? = null

    private val memory: PersistentMemoryStore? = if (config.persistentMemory) {
        PersistentMemoryStore(
            memoryUrl = backing.memoryUrl,
            chatCompletionsUrl = backing.chatCompletionsUrl,
            authToken = { backing.authToken() },
            model = config.compactionModel ?: OpenAiSummarizer.DEFAULT_MODEL,
            userId = config.memoryUserId,
            projectKey = backing.projectKey,
        )
    } else null

    /** The profile loaded at start; the base of the one regenerated at stop. */
    @Volatile private var memoryProfile: JsonObject? = null

    override suspend fun start() {
        if (core != null) return
        core = RealtimeVoiceCore(
            GatewaySocket(),
            SpeakerSink(),
            RealtimeToolSink { callId, name, argsJson -> scope.launch { runTool(callId, name, argsJson) } },
            { event -> onEvent(event) },
            GlassesStateSupplier { glassesState?.invoke() },
            CompactionSink { turnsJson -> scope.launch { compact(turnsJson) } },
            CoreLog(),
            Clock { System.currentTimeMillis() },
            realtimeConfig(),
        )
        memoryLoad = memory?.let { store -> scope.launch { loadMemory(store) } }
        injectJob = debugInjectBus?.let { bus -> scope.launch { bus.collect { onInject(it) } } }
    }

    override suspend fun connect() {
        val c = checkNotNull(core) { "OpenAiAssistantProvider.connect() called before start()" }
        if (connected) return
        // The preamble should be in place before the session is configured, but a slow memory
        // endpoint must not hold the wake.
        memoryLoad?.let { withTimeoutOrNull(MEMORY_LOAD_TIMEOUT_MS) { it.join() } }
        closing = false
        // History is re-sent on every attach unless the app opted out of replay.
        val error = c.connect(config.historyCompaction !is HistoryCompaction.None)
        if (error != null) throw IOException(error)
        connected = true
        micJob = scope.launch {
            audio.audioChunks().collect { chunk ->
                if (connected) core?.onMicAudio(chunk.sampleRate, chunk.data)
            }
        }
    }

    override suspend fun disconnect() {
        micJob?.cancel()
        micJob = null
        if (!connected) return
        connected = false
        closing = true
        core?.disconnect()
    }

    override suspend fun stop() {
        val c = core ?: return
        disconnect()
        injectJob?.cancel()
        memoryLoad?.cancel()
        // The turns are read before the core is freed; the profile update runs detached.
        val turns = conversationHistory(config.historyCap)
        memory?.let { store -> scope.launch { saveMemory(store, turns) } }
        core = null
        c.destroy()
    }

    override suspend fun say(text: String) { core?.say(text) }

    override suspend fun greet(prompt: String?) { core?.greet(prompt) }

    override suspend fun includeImage(uri: String, prompt: String?) { core?.includeImage(uri, prompt) }

    override suspend fun sendVideoFrame(frame: ByteArray, mimeType: String) { core?.sendVideoFrame(frame, mimeType) }

    override fun setAudioLevelsEnabled(enabled: Boolean) { core?.setAudioLevelsEnabled(enabled) }

    override suspend fun injectSystemContext(text: String) { core?.injectSystemContext(text) }

    override suspend fun setReasoningEffort(effort: ReasoningEffort) { core?.setReasoningEffort(effort.wireValue) }

    override suspend fun setVoice(voice: String) { core?.setVoice(voice) }

    override suspend fun setModel(model: String) { core?.setModel(model) }

    override suspend fun updateInstructions(instructions: String) { core?.updateInstructions(instructions) }

    override suspend fun cancelSpeak() { core?.cancelSpeak() }

    override fun conversationHistory(limit: Int): List<Turn> {
        if (limit <= 0) return emptyList()
        return core?.conversationHistory(limit.toUInt())?.map { it.toTurn() } ?: emptyList()
    }

    override fun clearHistory() { core?.clearHistory() }

    override fun appendHistory(turn: Turn) { core?.appendHistory(turn.toRealtimeTurn()) }

    override fun replaceHistory(turns: List<Turn>) { core?.replaceHistory(turns.map { it.toRealtimeTurn() }) }

    // ---- config ----

    private fun realtimeConfig(): RealtimeConfig {
        val model = provider.model ?: assistantDefaultModel()
        return RealtimeConfig(
            outgoingHifi = transport.outgoingAudioFidelity == OutgoingAudioFidelity.HiFi,
            tools = config.tools.map { RealtimeToolDef(it.name, it.description, it.schema?.toString(), it.blocking) },
            turnDetection = when (val td = provider.turnDetection) {
                is TurnDetection.ServerVad ->
                    RealtimeTurnDetection.ServerVad(td.threshold, td.prefixPaddingMs, td.silenceDurationMs)
                TurnDetection.SemanticVad -> RealtimeTurnDetection.SemanticVad
            },
            historyCap = config.historyCap.toUInt(),
            compactionPolicy = when (config.historyCompaction) {
                HistoryCompaction.Auto -> RealtimeCompactionPolicy.AUTO
                HistoryCompaction.DropOldest -> RealtimeCompactionPolicy.DROP_OLDEST
                is HistoryCompaction.Custom -> RealtimeCompactionPolicy.CUSTOM
                HistoryCompaction.None -> RealtimeCompactionPolicy.NONE
            },
            withinSessionMemory = config.withinSessionMemory,
            model = provider.model,
            voice = provider.voice,
            instructions = config.instructions,
            // Models without a reasoning-effort setting get none ("" = omit).
            reasoningEffort = if (AssistantCatalog.modelSupportsReasoning(model)) provider.reasoningEffort.wireValue else "",
            memoryAsContextItem = false,
            hasGlassesState = glassesState != null,
            includeDeviceInfoTool = config.includeDeviceInfoTool,
            deviceInfoNote = config.deviceInfoNote,
            // A null config timeout means no auto-sleep, while null here means the core's default.
            silenceTimeoutMs = config.silenceTimeout?.inWholeMilliseconds ?: Long.MAX_VALUE,
            baseWsUrl = backing.realtimeBaseWsUrl,
        )
    }

    // ---- events ----

    private fun onEvent(event: RealtimeEvent) {
        when (event) {
            is RealtimeEvent.UserSpoke -> onAssistantEvent(AssistantEvent.UserSpoke(event.transcript))
            is RealtimeEvent.AssistantSpoke -> onAssistantEvent(AssistantEvent.AssistantSpoke(event.transcript))
            RealtimeEvent.AssistantAudioStarted -> onAssistantEvent(AssistantEvent.AssistantAudioStarted)
            RealtimeEvent.AssistantAudioFinished -> onAssistantEvent(AssistantEvent.AssistantAudioFinished)
            is RealtimeEvent.AssistantAudioLevel -> onAudioLevel(event.level)
            is RealtimeEvent.ToolCalled ->
                onAssistantEvent(AssistantEvent.ToolCalled(event.name, parseArgs(event.argsJson), event.callId))
            is RealtimeEvent.ToolResult -> onAssistantEvent(
                AssistantEvent.ToolResultEvent(event.callId, event.name, event.output, event.isError, event.durationMs),
            )
            is RealtimeEvent.Error -> onAssistantEvent(AssistantEvent.Error(event.kind, event.message))
            is RealtimeEvent.SessionStarted -> onAssistantEvent(
                AssistantEvent.SessionStarted(providerOf(event.model), event.model, event.voice),
            )
            is RealtimeEvent.Reconnected -> {
                onAssistantEvent(AssistantEvent.Reconnected(reconnectReason(event.reason), event.downtimeMs))
                onActive()
            }
            is RealtimeEvent.SessionEnded -> {
                val reason = endReason(event.reason)
                // A user end is this side's own disconnect; the session reports that itself.
                if (reason != AssistantEvent.EndReason.User) {
                    connected = false
                    onAssistantEvent(AssistantEvent.SessionEnded(reason, event.message))
                    onStop()
                }
            }
            RealtimeEvent.SilenceTimeout -> {
                Log.i(TAG, "silence timeout → stop")
                onStop()
            }
        }
    }

    private fun providerOf(model: String): String =
        AssistantCatalog.realtimeModels.firstOrNull { it.id == model }?.provider ?: "openai"

    // ---- tools ----

    /** Runs the tool the model called and hands the result back to the core. */
    private suspend fun runTool(callId: String, name: String, argsJson: String) {
        val tool = config.tools.firstOrNull { it.name == name }
        val startNs = System.nanoTime()
        val (output, isError) = if (tool == null) {
            "unknown tool: $name" to true
        } else {
            try {
                when (val result = withContext(Dispatchers.IO, RunToolOutput(tool, parseArgs(argsJson)))) {
                    is ToolResult.Ok -> result.output to false
                    is ToolResult.Err -> result.message to true
                }
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                "tool threw: $t" to true
            }
        }
        val durationMs = (System.nanoTime() - startNs) / 1_000_000
        core?.submitToolResult(callId, name, output, isError, durationMs)
    }

    private fun parseArgs(argsJson: String): JsonObject =
        runCatching { json.parseToJsonElement(argsJson).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    // ---- compaction ----

    /**
     * Answers the core's compaction request. [turnsJson] is a JSON array of turns, each an object
     * with a `kind` (`user_text`, `assistant_text`, `tool_call`, `tool_result`) and the fields of
     * the matching [RealtimeTurn]. An app [HistoryCompaction.Custom] replaces the history with its
     * result (an empty summary closes the request); otherwise the gateway summarizer writes the
     * summary. Any failure cancels the compaction, so the core drops the oldest turns instead.
     */
    private suspend fun compact(turnsJson: String) {
        val c = core ?: return
        val turns = runCatching { parseTurns(turnsJson) }.getOrNull()
        if (turns == null) {
            c.cancelCompaction()
            return
        }
        try {
            when (val policy = config.historyCompaction) {
                is HistoryCompaction.Custom -> {
                    val kept = policy.compact(turns)
                    c.replaceHistory(kept.map { it.toRealtimeTurn() })
                    c.submitCompacted("")
                }
                else -> {
                    val summary = OpenAiSummarizer(
                        chatCompletionsUrl = backing.chatCompletionsUrl,
                        authToken = { backing.authToken() },
                        model = config.compactionModel ?: OpenAiSummarizer.DEFAULT_MODEL,
                        projectKey = backing.projectKey,
                    ).summarize(turns)
                    if (summary != null) c.submitCompacted(summary) else c.cancelCompaction()
                }
            }
        } catch (e: CancellationException) {
            c.cancelCompaction()
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "compaction failed: $t — dropping oldest turns instead")
            c.cancelCompaction()
        }
    }

    private fun parseTurns(turnsJson: String): List<Turn> =
        (json.parseToJsonElement(turnsJson) as JsonArray).map { el ->
            val o = el.jsonObject
            fun str(key: String) = o[key]?.jsonPrimitive?.contentOrNull ?: ""
            val ts = o["timestampMs"]?.jsonPrimitive?.longOrNull ?: 0L
            when (str("kind")) {
                "user_text" -> Turn.UserText(str("text"), ts)
                "assistant_text" -> Turn.AssistantText(str("text"), ts)
                "tool_call" -> Turn.ToolInvocation(str("name"), str("callId"), str("argsJson"), ts)
                "tool_result" -> Turn.ToolReturn(str("callId"), str("output"), ts)
                else -> throw IllegalArgumentException("unknown turn kind in $o")
            }
        }

    // ---- memory ----

    private suspend fun loadMemory(store: PersistentMemoryStore) {
        val app = config.memoryStore
        val profile = if (app != null) {
            app.load(config.memoryUserId)?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
        } else {
            store.load()
        }
        memoryProfile = profile
        core?.setMemoryPreamble(store.render(profile))
    }

    private suspend fun saveMemory(store: PersistentMemoryStore, turns: List<Turn>) {
        val updated = store.extractAndMerge(memoryProfile, turns, Instant.now().toString()) ?: return
        if (updated == memoryProfile) return
        val app = config.memoryStore
        if (app != null) app.save(config.memoryUserId, updated.toString()) else store.save(updated)
    }

    // ---- debug inject ----

    private fun onInject(envelope: JsonObject) {
        if (!connected) return
        val text = (envelope["text"] ?: envelope["transcript"])?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() } ?: return
        if (envelope["role"]?.jsonPrimitive?.contentOrNull == "system") {
            core?.injectSystemContext(text)
        } else {
            core?.injectUserTurn(text)
        }
    }

    // ---- callback implementations ----

    /** The core's socket: OkHttp with the gateway auth headers; events go back to the core. */
    private inner class GatewaySocket : WebSocketBridge {
        @Volatile private var socket: WebSocket? = null
        /** The listener of [socket]: callbacks of any earlier socket no longer reach the core. */
        @Volatile private var current: Listener? = null

        override fun connect(url: String) {
            val token = backing.authToken()
            if (token == null) {
                core?.onFailure("no_credential", "no gateway credential is available")
                return
            }
            val request = applyGatewayAuth(Request.Builder().url(url), token, backing.projectKey).build()
            socket = http.newWebSocket(request, Listener().also { current = it })
        }

        override fun sendText(text: String) {
            socket?.send(text)
        }

        override fun sendBinary(bytes: ByteArray) {
            socket?.send(bytes.toByteString())
        }

        override fun close(code: Int, reason: String) {
            current = null
            socket?.close(code, reason)
            socket = null
        }

        private inner class Listener : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (current !== this) return
                socket = webSocket
                core?.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (current === this) core?.onText(text)
            }

            /** The gateway closes: the handshake is answered, and the close is a drop like any other. */
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (current !== this) return
                webSocket.close(1000, null)
                dropped()
                core?.onClosed()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (current !== this) return
                dropped()
                val code = response?.let { "http_${it.code}" } ?: (t::class.qualifiedName ?: t.javaClass.simpleName)
                core?.onFailure(code, t.message ?: "")
            }

            /** A close this side did not ask for while connected is a drop the core re-attaches from. */
            private fun dropped() {
                current = null
                socket = null
                if (connected && !closing) onReconnecting()
            }
        }
    }

    /** Reply audio to the glasses speaker. */
    private inner class SpeakerSink : RealtimeAudioSink {
        override fun play(sampleRate: Int, pcm: ByteArray) {
            transport.sendOutgoingAudioChunk(sampleRate, pcm)
        }

        override fun cancelPlayback() {
            transport.cancelOutgoingAudio()
        }
    }

    private class CoreLog : LogSink {
        override fun log(level: BridgeLogLevel, message: String) {
            when (level) {
                BridgeLogLevel.INFO -> Log.i(TAG, message)
                BridgeLogLevel.WARN -> Log.w(TAG, message)
            }
        }
    }

    private companion object {
        const val TAG = "OpenAiAssistant"
        const val MEMORY_LOAD_TIMEOUT_MS = 3_000L

        fun reconnectReason(wire: String): AssistantEvent.ReconnectReason =
            AssistantEvent.ReconnectReason.entries.firstOrNull { it.name.equals(wire.replace("_", ""), ignoreCase = true) }
                ?: AssistantEvent.ReconnectReason.NetworkDrop

        fun endReason(wire: String): AssistantEvent.EndReason =
            AssistantEvent.EndReason.entries.firstOrNull { it.name.equals(wire, ignoreCase = true) }
                ?: AssistantEvent.EndReason.Error

        fun RealtimeTurn.toTurn(): Turn = when (this) {
            is RealtimeTurn.UserText -> Turn.UserText(text, timestampMs)
            is RealtimeTurn.AssistantText -> Turn.AssistantText(text, timestampMs)
            is RealtimeTurn.ToolCall -> Turn.ToolInvocation(name, callId, argsJson, timestampMs)
            is RealtimeTurn.ToolResult -> Turn.ToolReturn(callId, output, timestampMs)
        }

        fun Turn.toRealtimeTurn(): RealtimeTurn = when (this) {
            is Turn.UserText -> RealtimeTurn.UserText(text, timestampMs)
            is Turn.AssistantText -> RealtimeTurn.AssistantText(text, timestampMs)
            is Turn.ToolInvocation -> RealtimeTurn.ToolCall(name, callId, argsJson, timestampMs)
            is Turn.ToolReturn -> RealtimeTurn.ToolResult(callId, output, timestampMs)
        }
    }
}
