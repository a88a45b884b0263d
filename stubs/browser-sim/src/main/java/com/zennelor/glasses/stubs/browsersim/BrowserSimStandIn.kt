// Stand-in for the browser simulator, which cannot be had: one WebSocket server on 127.0.0.1 that
// plays the simulated glasses and the browser viewer, speaking BrowserSimCore's protocol.
package com.zennelor.glasses.stubs.browsersim

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocketFactory

/**
 * The browser simulator stand-in. Each WebSocket is one session ([SimSession]):
 *  - any path but `/pair` is a session URL: `hello` is answered with `session_init` at once;
 *  - `/pair?install_id=<di_*>` is a pending (pairing) session: `hello` is answered with a
 *    `pair_code` (or, with [autoBind] and an MCP `sim_*` id in the hello, `awaiting_browser`), and the
 *    session becomes active when a test "opens the browser" ([attachBrowser]).
 * The simulated glasses answer `capture_photo` (a JPEG), `capture_video` (a Motion-JPEG clip, ended by
 * its max duration or `abort_capture_video`), `record_audio` (a WAV of what the user [queueSpeech]-ed),
 * `speak` (after its playing time, or at `cancel_speak`), and stream `audio_chunk` (a tone while the
 * user [say]s something, else silence), `video_frame` and `stt_transcript` frames for `stream_start`. The viewer shows `display_show` trees ([display]) and
 * sends `display_select` / `display_back` for them ([select], [back]).
 */
class BrowserSimStandIn private constructor(private val tls: Boolean) {
    private val server = MockWebServer()
    internal val timer: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { r ->
        Thread(r, "browser-sim").apply { isDaemon = true }
    }
    internal val sessions: MutableList<SimSession> = CopyOnWriteArrayList()
    private val sessionCount = AtomicInteger()

    val port: Int get() = server.port

    /** A session URL an app passes as `TransportChoice.Simulated.Browser(url)`. */
    val url: String get() = url("/session/sim-1")

    /** `ws[s]://127.0.0.1:<port><path>`. */
    fun url(path: String, host: String = "127.0.0.1"): String = "${if (tls) "wss" else "ws"}://$host:$port$path"

    // ── The simulated device ───────────────────────────────────────────────
    @Volatile var displayCapable: Boolean = true
    @Volatile var vendor: String = "meta"
    @Volatile var modelId: String = "rayban_display"
    @Volatile var modelName: String = "Ray-Ban Display (simulated)"
    /** A pairing client whose hello carries an MCP `sim_*` id skips the pair code. */
    @Volatile var autoBind: Boolean = false

    // ── What arrived ───────────────────────────────────────────────────────
    /** Every text frame the SDK sent, oldest first. */
    val frames: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Binary frames the SDK sent. */
    val binaryFrames = AtomicInteger()
    /** Texts the glasses were asked to speak, oldest first. */
    val spoken: MutableList<String> = CopyOnWriteArrayList()
    /** Pair codes issued, oldest first. */
    val pairCodes: MutableList<String> = CopyOnWriteArrayList()
    /** The tree the viewer shows (the `tree` object, or `{treeJson}`), null when cleared. */
    @Volatile var display: JsonObject? = null
        internal set
    /** Capture requests answered so far; each one seeds its media. */
    val requests = AtomicInteger()

    /** The text frames of [type], oldest first. */
    fun framesOf(type: String): List<JsonObject> = frames.filter { it.str("type") == type }

    /** Open sessions the browser is attached to (session_init or session_attached sent). */
    val activeSessions: Int get() = sessions.count { it.attached }

    internal val pendingSpeech = ConcurrentLinkedQueue<String>()
    /** Until when the microphone hears the user (about 60 ms a character of [say]); silence after. */
    @Volatile internal var speechUntil = 0L
    internal val pendingTranscripts = ConcurrentLinkedQueue<String>()

    // ── What a test does ───────────────────────────────────────────────────
    /** The user picks the item [id] on the shown display. Returns the sessions that got it. */
    fun select(id: String): Int = sendAll { it.send("display_select") { put("id", id) } }

    /** The user presses back on the shown display. */
    fun back(): Int = sendAll { it.send("display_back") }

    /**
     * The user says [text]: the microphone carries it, and partial transcripts word by word (to
     * streams that asked for partials), then the final one. With no transcription stream open it is held until one opens.
     */
    fun say(text: String): Int {
        speechUntil = System.currentTimeMillis() + 60L * text.length
        val n = sendAll { it.transcribe(text) }
        if (n == 0) pendingTranscripts.add(text)
        return n
    }

    /** The simulator hears the user start speaking (`speech_onset`, its voice-activity onset). */
    fun speechOnset(): Int = sendAll { s -> s.attached && s.send("speech_onset") }

    /** What the user says into the next `record_audio` (else it records silence). */
    fun queueSpeech(text: String) { pendingSpeech.add(text) }

    /** The browser viewer is opened: waiting pairing sessions get `awaiting_browser`, then `session_attached`. */
    fun attachBrowser(): Int = sendAll { it.attachBrowser() }

    /** The session ends on the simulator's side (`session_expired{reason, detail}`). */
    fun endSession(reason: String = "USER_ENDED", detail: String? = null): Int =
        sendAll { s -> s.attached && s.send("session_expired") { put("reason", reason); if (detail != null) put("detail", detail) } }

    /** The user closes the viewer tab (`browser_closed{reason}`). */
    fun closeBrowser(reason: String = "tab_closed"): Int =
        sendAll { s -> s.attached && s.send("browser_closed") { put("reason", reason) } }

    /** The simulated device changes (`device_changed`), e.g. to one without a display. */
    fun changeDevice(displayCapable: Boolean): Int {
        this.displayCapable = displayCapable
        return sendAll { s -> s.attached && s.send("device_changed") { putDevice(this@BrowserSimStandIn) } }
    }

    fun stop() {
        sessions.forEach { it.close() }
        timer.shutdownNow()
        server.shutdown()
    }

    private fun sendAll(f: (SimSession) -> Boolean): Int = sessions.count(f)

    internal fun nextSessionNumber(): Int = sessionCount.incrementAndGet()

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (!r.getHeader("Upgrade").equals("websocket", true)) {
            // The viewer page a user would open; the stand-in has no UI.
            return MockResponse().setHeader("Content-Type", "text/plain").setBody("browser simulator viewer $path")
        }
        val pairing = path == "/pair" || path.startsWith("/pair/")
        return MockResponse().withWebSocketUpgrade(SimSession(this, pairing, url.queryParameter("install_id")))
    }

    companion object {
        internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

        internal fun parse(text: String): JsonObject? = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()

        /**
         * Starts the stand-in on 127.0.0.1:[port] (0: an ephemeral port). With [tls] (a server socket
         * factory, e.g. the backend stand-in's certificate) it serves `wss://`, as the SDK's own pairing
         * URL `wss://sim-gateway.example` needs (port 443).
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, tls: SSLSocketFactory? = null): BrowserSimStandIn = BrowserSimStandIn(tls != null).apply {
            server.protocols = listOf(Protocol.HTTP_1_1)
            if (tls != null) server.useHttps(tls, false)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    runCatching { route(request) }.getOrElse { MockResponse().setResponseCode(500).setBody(it.toString()) }
            }
            server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
        }
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
