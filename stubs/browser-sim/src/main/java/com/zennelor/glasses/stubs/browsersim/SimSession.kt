// Stand-in for the browser simulator, which cannot be had: one simulator session over one WebSocket,
// the glasses' side of BrowserSimCore's protocol.
package com.zennelor.glasses.stubs.browsersim

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** One session: a [pairing] one waits for the browser; any other is active once the client says hello. */
internal class SimSession(
    private val sim: BrowserSimStandIn,
    private val pairing: Boolean,
    private val installId: String?,
) : WebSocketListener() {
    private val id = "sim-${sim.nextSessionNumber()}"
    @Volatile private var socket: WebSocket? = null
    @Volatile private var helloSeen = false
    @Volatile private var awaitingSent = false
    @Volatile var attached = false
        private set

    /** An in-flight `capture_video`: its seed, start and requested format. */
    private class Recording(val seed: Int, val startNs: Long, val format: String, var end: ScheduledFuture<*>? = null)

    private class Stream(val kind: String, val partial: Boolean, val task: ScheduledFuture<*>?)

    private val recordings = ConcurrentHashMap<String, Recording>()
    private val speaking = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val streams = ConcurrentHashMap<String, Stream>()

    fun send(type: String, build: JsonObjectBuilder.() -> Unit = {}): Boolean {
        val ws = socket ?: return false
        return ws.send(buildJsonObject { put("type", type); build() }.toString())
    }

    private fun respond(requestId: String, build: JsonObjectBuilder.() -> Unit) =
        send("response") { put("request_id", requestId); put("ok", true); build() }

    private fun later(ms: Long, f: () -> Unit): ScheduledFuture<*> = sim.timer.schedule({ runCatching(f) }, ms, TimeUnit.MILLISECONDS)

    // ── Socket ─────────────────────────────────────────────────────────────
    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        sim.sessions.add(this)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val f = BrowserSimStandIn.parse(text) ?: return
        sim.frames.add(f)
        runCatching { handle(f) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        sim.binaryFrames.incrementAndGet()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        ended()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended()

    fun close() {
        socket?.close(1001, "simulator stopped")
        ended()
    }

    private fun ended() {
        socket = null
        attached = false
        sim.sessions.remove(this)
        streams.values.forEach { it.task?.cancel(false) }
        streams.clear()
        recordings.values.forEach { it.end?.cancel(false) }
        recordings.clear()
        speaking.values.forEach { it.cancel(false) }
        speaking.clear()
    }

    // ── Frames from the SDK ────────────────────────────────────────────────
    private fun handle(f: JsonObject) {
        val rid = f.str("request_id").orEmpty()
        when (f.str("type")) {
            "hello" -> hello(f.str("mcp_install_id"))
            "capture_photo" -> {
                val seed = sim.requests.incrementAndGet()
                val (w, h) = SimMedia.size(f.str("resolution"))
                val jpeg = SimMedia.jpeg(w, h, seed)
                respond(rid) {
                    put("jpeg_base64", b64(jpeg)); put("width", w); put("height", h); put("format", "JPEG")
                }
            }
            "capture_video" -> {
                val rec = Recording(sim.requests.incrementAndGet(), System.nanoTime(), f.str("format") ?: "MP4_H264")
                recordings[rid] = rec
                // With no max duration the clip runs until abort_capture_video, at most two minutes.
                val maxMs = f.num("max_duration_seconds")?.let { (it * 1000).toLong() } ?: 120_000L
                rec.end = later(maxMs) { finishVideo(rid) }
            }
            "abort_capture_video" -> recordings.keys.toList().forEach { finishVideo(it) }
            "record_audio" -> recordAudio(rid, f)
            "speak" -> {
                val text = f.str("text").orEmpty()
                sim.spoken.add(text)
                if (f.bool("wait_for_completion") == false) {
                    respond(rid) {}
                } else {
                    // About 60 ms a character of speech, at least 100 ms.
                    speaking[rid] = later(maxOf(100L, 60L * text.length)) { if (speaking.remove(rid) != null) respond(rid) {} }
                }
            }
            "cancel_speak" -> speaking.keys.toList().forEach { r ->
                speaking.remove(r)?.let { it.cancel(false); respond(r) { put("cancelled", true) } }
            }
            "stream_start" -> startStream(f)
            "stream_stop" -> stopStream(f.str("stream_id").orEmpty())
            "display_show" -> sim.display = (f["tree"] as? JsonObject) ?: buildJsonObject { put("treeJson", f.str("treeJson")) }
            "display_clear" -> sim.display = null
            // earcon, tts_audio_chunk, tts_audio_flush, capture_denied and the app's own frames
            // (runtime_event, app_voice_hints, ai_call_*, assistant.*) are shown, i.e. only recorded.
        }
    }

    private fun hello(mcpInstallId: String?) {
        helloSeen = true
        when {
            !pairing -> activate("session_init")
            sim.autoBind && mcpInstallId != null -> awaitBrowser()
            else -> {
                // A six-digit code from the session and the install id, valid for ten minutes.
                val n = (id.hashCode() * 31 + installId.hashCode()).mod(1_000_000)
                val code = "%06d".format(n)
                sim.pairCodes.add(code)
                send("pair_code") { put("code", code); put("expires_at_ms", System.currentTimeMillis() + 600_000) }
            }
        }
    }

    private fun awaitBrowser() {
        awaitingSent = true
        send("awaiting_browser") { put("session_url", "http://127.0.0.1:${sim.port}/view/$id") }
    }

    /** The browser opened this (pairing) session's viewer. */
    fun attachBrowser(): Boolean {
        if (!pairing || attached || !helloSeen || socket == null) return false
        if (!awaitingSent) awaitBrowser()
        return activate("session_attached")
    }

    private fun activate(type: String): Boolean {
        attached = true
        return send(type) {
            put("session_id", id)
            put("gateway_token", "simtok_$id")
            putDevice(sim)
        }
    }

    private fun finishVideo(rid: String) {
        val rec = recordings.remove(rid) ?: return
        rec.end?.cancel(false)
        val ms = maxOf(1L, (System.nanoTime() - rec.startNs) / 1_000_000)
        // Ten frames a second of what the camera saw, at most 30 frames.
        val frames = (ms / 100).toInt().coerceIn(1, 30)
        val (w, h) = 320 to 240
        val clip = SimMedia.clip(w, h, rec.seed, frames)
        respond(rid) {
            put("uri", "data:video/x-motion-jpeg;base64,${b64(clip)}")
            put("duration_ms", ms); put("width", w); put("height", h); put("format", rec.format)
        }
    }

    private fun recordAudio(rid: String, f: JsonObject) {
        val seed = sim.requests.incrementAndGet()
        val said = sim.pendingSpeech.poll()
        val maxMs = f.num("max_duration_seconds")?.let { (it * 1000).toLong() } ?: 60_000L
        // Speech lasts about 60 ms a character and ends at the silence timeout after it; nothing
        // said records until the silence timeout (1 s when none is given).
        val silenceMs = f.num("silence_timeout_seconds")?.let { (it * 1000).toLong() } ?: 1_000L
        val ms = minOf(maxMs, if (said != null) 60L * said.length + minOf(silenceMs, 300L) else silenceMs).coerceAtLeast(1)
        val rate = if (f.str("quality") == "HIGH") 48_000 else 16_000
        later(ms) {
            val pcm = if (said != null) SimMedia.pcm(ms.toInt(), rate, seed) else ByteArray((rate * ms / 1000).toInt() * 2)
            respond(rid) {
                put("transcript", said.orEmpty())
                put("audio_duration_ms", ms)
                put("raw_audio_uri", "data:audio/wav;base64,${b64(SimMedia.wav(pcm, rate))}")
            }
        }
    }

    private fun startStream(f: JsonObject) {
        val sid = f.str("stream_id") ?: return
        val kind = f.str("kind").orEmpty()
        val task = when (kind) {
            "audio" -> {
                val chunkMs = (f.num("chunk_ms") ?: 20.0).toLong().coerceAtLeast(10)
                val rate = (f.num("sample_rate") ?: 16_000.0).toInt()
                var n = 0L
                sim.timer.scheduleAtFixedRate({
                    val pcm = if (System.currentTimeMillis() < sim.speechUntil) SimMedia.pcm(chunkMs.toInt(), rate, sid.hashCode(), n * rate * chunkMs / 1000)
                        else ByteArray((rate * chunkMs / 1000).toInt() * 2)
                    n++
                    send("audio_chunk") { put("stream_id", sid); put("sample_rate", rate); put("pcm_base64", b64(pcm)) }
                }, chunkMs, chunkMs, TimeUnit.MILLISECONDS)
            }
            "video" -> {
                if (streams.values.none { it.kind == "video" }) send("camera_state") { put("state", "STREAMING") }
                val fps = (f.num("frame_rate") ?: 2.0).coerceIn(1.0, 30.0)
                // Streams come at half the capture size per side (LOW: 160x120).
                val (w, h) = SimMedia.size(f.str("resolution")).let { (a, b) -> a / 2 to b / 2 }
                var n = 0
                sim.timer.scheduleAtFixedRate({
                    val seed = sim.requests.incrementAndGet() + n++
                    val jpeg = SimMedia.jpeg(w, h, seed)
                    send("video_frame") { put("stream_id", sid); put("width", w); put("height", h); put("jpeg_base64", b64(jpeg)) }
                }, 0, (1000 / fps).toLong(), TimeUnit.MILLISECONDS)
            }
            "transcription" -> null
            else -> return
        }
        streams[sid] = Stream(kind, f.bool("partial") ?: true, task)
        if (kind == "transcription") {
            while (true) transcribe(sim.pendingTranscripts.poll() ?: break)
        }
    }

    private fun stopStream(sid: String) {
        val s = streams.remove(sid) ?: return
        s.task?.cancel(false)
        if (s.kind == "video" && streams.values.none { it.kind == "video" }) send("camera_state") { put("state", "IDLE") }
    }

    /** Browser STT of [text]: growing partials (when a stream asked for them), then the final. */
    fun transcribe(text: String): Boolean {
        val open = streams.values.filter { it.kind == "transcription" }
        if (open.isEmpty()) return false
        if (open.any { it.partial }) {
            val words = text.split(' ').filter { it.isNotEmpty() }
            for (i in 1 until words.size) {
                send("stt_transcript") { put("is_final", false); put("text", words.take(i).joinToString(" ")); put("confidence", 0.5) }
            }
        }
        return send("stt_transcript") {
            put("is_final", true); put("text", text); put("confidence", 0.95); put("duration_ms", 60L * text.length)
        }
    }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}

/** `display_capable` and `device{…}` of [sim]'s simulated glasses. */
internal fun JsonObjectBuilder.putDevice(sim: BrowserSimStandIn) {
    put("display_capable", sim.displayCapable)
    put("device", buildJsonObject {
        put("id", "sim-glasses-1")
        put("model_name", sim.modelName)
        put("vendor", sim.vendor)
        put("model_id", sim.modelId)
        put("firmware_version", "sim-1.0")
    })
}
