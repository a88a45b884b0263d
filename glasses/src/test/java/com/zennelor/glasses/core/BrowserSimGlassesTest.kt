package com.zennelor.glasses.core

import com.zennelor.glasses.stubs.backend.Tls
import com.zennelor.glasses.stubs.browsersim.BrowserSimStandIn
import com.zennelor.glasses.stubs.browsersim.McpWhoamiStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64
import javax.imageio.ImageIO

/**
 * The SDK as an app creates it on the browser simulator (the stand-in in `stubs/browser-sim`):
 * one test a job. The MCP `/whoami` backchannel runs on 127.0.0.1:31337 so the SDK's probe is
 * answered locally and never reaches 10.0.2.2.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserSimGlassesTest {
    /**
     * Obtained through ensureStarted rather than start; its installId is the value every hello's
     * mcp_install_id must match.
     */
    private val mcp = McpWhoamiStandIn.ensureStarted()
    /**
     * JUnit builds a new instance per test method, so each test gets its own simulator and sees
     * only its own recorded frames.
     */
    private val sim = BrowserSimStandIn.start()
    /**
     * Stays null when a test is skipped or fails before create runs, and then only the simulator
     * is stopped.
     */
    private var g: ZennelorGlasses? = null

    @After
    fun shutdown() {
        // SDK calls, shutdown included, are made on the main looper.
        g?.let { mainLooperRun { it.shutdown() } }
        sim.stop()
    }

    /**
     * Defaults to the explicit browser transport pointed at this test's simulator. Auto tests pass
     * TransportChoice.Auto, and pairing passes debug = true.
     */
    private fun create(transport: TransportChoice = TransportChoice.Simulated.Browser(sim.url), debug: Boolean = false): ZennelorGlasses =
        ZennelorGlasses.create(
            ZennelorConfig(appId = "com.example.app", applicationContext = RuntimeEnvironment.getApplication(), transport = transport, debug = debug),
        ).also { g = it }

    /**
     * Fails the test unless connect, run on the main looper, returns Ok.
     */
    private fun connected(): ZennelorGlasses = create().also { mainLooperRun { it.connection.connect() }.ok() }

    /**
     * Throws an AssertionError that carries the whole result, so a failed call shows its failure
     * value rather than a bare cast error.
     */
    private fun <S, F> ZennelorResult<S, F>.ok(): S = (this as? ZennelorResult.Ok)?.value
        ?: throw AssertionError("expected Ok, got $this")

    /**
     * Gives the text of a primitive field. Numbers and booleans come back as their text (true
     * becomes "true"), while a missing key, JSON null or an object gives null.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Everything after "base64," is decoded as standard Base64. A null uri fails the test with a
     * NullPointerException.
     */
    private fun dataBytes(uri: String?): ByteArray = Base64.getDecoder().decode(uri!!.substringAfter("base64,"))

    @Test
    fun connectsBySessionUrlWithTheInstallIdsInTheHello() {
        val g = connected()
        // The message is the actual state, so a failure shows where the connection ended up.
        assertTrue(g.connection.state.value.toString(), g.connection.state.value is GlassesState.Active)
        // single() also asserts that exactly one hello was sent.
        val hello = sim.framesOf("hello").single()
        assertEquals(mcp.installId, hello.str("mcp_install_id"))
        // The device install id is generated by the SDK, so only its presence is checked.
        assertTrue(hello.str("device_install_id").orEmpty().isNotEmpty())
        assertEquals(RuntimeEnvironment.getApplication().packageName, hello.str("host_app"))
    }

    @Test
    fun connectsByAppBuildConfigUrl() {
        // Set before create because Auto resolves its URL at creation. The finally clears it so
        // later tests in the same JVM do not dial a stopped simulator.
        com.zennelor.glasses.test.BuildConfig.ZENNELOR_SESSION_URL = sim.url
        try {
            val g = create(TransportChoice.Auto)
            mainLooperRun { g.connection.connect() }.ok()
            assertEquals(1, sim.framesOf("hello").size)
        } finally {
            com.zennelor.glasses.test.BuildConfig.ZENNELOR_SESSION_URL = null
        }
    }

    @Test
    fun connectsByTheSessionUrlEnvironmentVariable() {
        // The transport is chosen when the SDK is created.
        val g = withEnv("ZENNELOR_SESSION_URL", sim.url) { create(TransportChoice.Auto) }
        mainLooperRun { g.connection.connect() }.ok()
        assertEquals(1, sim.framesOf("hello").size)
    }

    /**
     * Runs [block] with [name]=[value] in this JVM's environment (the map behind System.getenv, reached
     * with Unsafe as java.util is not opened to tests), then removes it. Skips the test where that map
     * cannot be reached.
     */
    private fun <T> withEnv(name: String, value: String, block: () -> T): T {
        // Reads field "m" of the unmodifiable map that System.getenv returns, which holds the live
        // entries. Any reflection failure is kept in the Result instead of being thrown.
        val inner = runCatching {
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            val env = System.getenv()
            @Suppress("UNCHECKED_CAST")
            (unsafe.getObject(env, unsafe.objectFieldOffset(env.javaClass.getDeclaredField("m"))) as MutableMap<String, String>)
                .also { it[name] = value }
        }
        // A failed assumption marks the test as skipped, not failed, and the message carries the
        // reflection error.
        org.junit.Assume.assumeTrue("the environment cannot be set here: ${inner.exceptionOrNull()}", inner.isSuccess)
        try {
            return block()
        } finally {
            // Removing in finally keeps the variable out of later tests even if block throws.
            // getOrThrow cannot throw here because the assumption already passed.
            inner.getOrThrow().remove(name)
        }
    }

    /**
     * Debug pairing (Auto in a debug build) dials the SDK's own `wss://sim-gateway.example` (port
     * 443), which the test JVM's hosts file points at 127.0.0.1 and whose certificate it trusts.
     * [block] gets the gateway and the connect under way; it returns once the connect is Ok.
     */
    private fun pairing(autoBind: Boolean, block: (BrowserSimStandIn, ZennelorGlasses) -> Unit) {
        // autoBind is set before the connect starts. With false the gateway issues a pair code,
        // and with true it binds by the MCP id and issues none.
        val gateway = on443().apply { this.autoBind = autoBind }
        try {
            val g = create(TransportChoice.Auto, debug = true)
            // Runs off the main looper because the connect does not complete until the browser is
            // attached below, after block has made its checks.
            val connecting = CoroutineScope(Dispatchers.Default).async { g.connection.connect() }
            block(gateway, g)
            // Attaching the browser releases the pending connect, and it must report 1.
            assertEquals(1, gateway.attachBrowser())
            waitUntil { connecting.isCompleted }
            // getCompleted is only valid once isCompleted is true, and ok() then requires an Ok.
            connecting.getCompleted().ok()
            waitUntil { g.connection.state.value is GlassesState.Active }
            // This hello is the one recorded by the gateway, not by the per-test simulator.
            assertTrue(gateway.framesOf("hello").single().str("device_install_id").orEmpty().isNotEmpty())
        } finally {
            gateway.stop()
        }
    }

    /** The gateway on 127.0.0.1:443, waiting up to 30 s while another test JVM on this machine holds the port. */
    private fun on443(): BrowserSimStandIn {
        // Retries every 200 ms while the port is taken. After 30 s it rethrows the last
        // BindException, and any other exception propagates at once.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            try {
                return BrowserSimStandIn.start(443, Tls.serverContext(Tls.dir()).socketFactory)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    @Test
    fun pairsWithACodeThenAttachesWhenTheBrowserOpens() = pairing(autoBind = false) { gateway, g ->
        waitUntil { g.connection.simulatorHint.value is SimulatorHint.AwaitingPair }
        // The code shown to the user must be the single code the gateway issued.
        assertEquals(gateway.pairCodes.single(), (g.connection.simulatorHint.value as SimulatorHint.AwaitingPair).code)
    }

    @Test
    fun pairsByTheMcpIdAwaitingTheBrowser() = pairing(autoBind = true) { gateway, g ->
        waitUntil { gateway.framesOf("hello").isNotEmpty() }
        // In the autoBind route the hello must carry the MCP install id, and that id is what the
        // gateway binds on.
        assertEquals(mcp.installId, gateway.framesOf("hello").single().str("mcp_install_id"))
        waitUntil { g.connection.simulatorHint.value is SimulatorHint.AwaitingBrowser }
        assertTrue(gateway.pairCodes.isEmpty())
    }

    @Test
    fun photoIsAJpegMadeFromTheRequestCounter() {
        val g = connected()
        // Two captures in a row must give different payloads, because the simulator's request
        // counter changes each image.
        val a = mainLooperRun { g.camera.capturePhoto() }.ok()
        val b = mainLooperRun { g.camera.capturePhoto() }.ok()
        // Decoding with ImageIO shows the payload is a real image, and its size must match the
        // width and height the SDK reports.
        val img = ImageIO.read(dataBytes(a.uri).inputStream())
        assertEquals(a.width to a.height, img.width to img.height)
        assertNotEquals(a.uri, b.uri)
    }

    @Test
    fun videoRecordsForItsMaxDuration() {
        val g = connected()
        val clip = mainLooperRun { g.camera.captureVideo(VideoConfig(maxDurationSeconds = 1)) }.ok()
        // maxDurationSeconds = 1 means the clip must last at least 1 × 1000 ms.
        assertTrue(clip.durationMs >= 1000)
        assertTrue(clip.uri!!.startsWith("data:video/"))
        assertTrue(ImageIO.read(dataBytes(clip.uri).inputStream()) != null)
    }

    @Test
    fun stopVideoEndsAnOpenEndedRecording() {
        val g = connected()
        // No max duration is given, so the capture runs until stopVideo. It runs on Default so the
        // test thread can go on and issue the stop.
        val clip = CoroutineScope(Dispatchers.Default).async { g.camera.captureVideo() }
        // Waiting for the capture_video frame keeps the stop from reaching the simulator before
        // the recording has started.
        waitUntil { sim.framesOf("capture_video").isNotEmpty() }
        mainLooperRun { g.camera.stopVideo() }
        waitUntil(5_000) { clip.isCompleted }
        // A duration under 5 s shows the stop ended the clip, and exactly one abort frame must
        // have been sent.
        assertTrue(clip.getCompleted().ok().durationMs < 5_000)
        assertEquals(1, sim.framesOf("abort_capture_video").size)
    }

    @Test
    fun videoFramesStreamJpegsAndStopWithTheCollector() {
        val g = connected()
        // take(3) cancels collection after the third frame. That cancellation is what the
        // stream_stop frame awaited below must come from.
        val frames = mainLooperRun { g.camera.videoFrames().take(3).toList() }
        assertEquals(3, frames.size)
        assertEquals(frames[0].width, ImageIO.read(frames[0].data.inputStream()).width)
        waitUntil { sim.framesOf("stream_stop").isNotEmpty() }
    }

    @Test
    fun recordingCarriesWhatTheUserSaid() {
        val g = connected()
        // The speech is queued before recording starts, so the simulator answers the recording
        // with this text.
        sim.queueSpeech("turn on the lights")
        val rec = mainLooperRun { g.audio.recordDiscrete() }.ok()
        assertEquals("turn on the lights", rec.transcript)
        assertTrue(rec.audioDurationMs > 0)
        // The raw audio must begin with the four ASCII bytes RIFF, the header of a WAV file.
        assertEquals("RIFF", String(dataBytes(rec.rawAudioUri), Charsets.US_ASCII).take(4))
    }

    @Test
    fun transcriptionsDeliverPartialsThenTheFinal() {
        val g = connected()
        sim.say("hello there glasses")
        // Only the first item (a partial) and the third (the final text) are checked.
        val ts = mainLooperRun { g.audio.transcriptions().take(3).toList() }
        assertTrue(ts.toString(), ts[0] is Transcript.Partial)
        assertEquals("hello there glasses", (ts[2] as Transcript.Final).text)
    }

    @Test
    fun voicePhraseFiresOnTheSimulatorsTranscript() {
        val g = connected()
        var fired = 0
        // The phrase matches inside a longer utterance, since "please take a picture" fires it.
        g.voice.onPhrase("take a picture") { fired++ }
        // Registering a phrase opens a transcription stream. Speaking before that stream_start
        // frame arrives could be missed.
        waitUntil { sim.framesOf("stream_start").any { it.str("kind") == "transcription" } }
        sim.say("please take a picture")
        // The handler must fire exactly once for one utterance.
        waitUntil { fired == 1 }
    }

    @Test
    fun speakPlaysOnTheSimulatedGlasses() {
        val g = connected()
        mainLooperRun { g.audio.speak("hello from the phone") }.ok()
        assertEquals(listOf("hello from the phone"), sim.spoken)
    }

    @Test
    fun displaySelectAndBackReachTheHandlers() {
        val g = connected()
        var clicked = 0
        var backs = 0
        mainLooperRun { g.display.show(onBack = { backs++ }) { column { text("Hello"); button("OK", id = "ok") { clicked++ } } } }
        waitUntil { sim.display != null }
        // The rendered layout sent to the simulator must contain the button id "ok" in quotes.
        assertTrue(sim.display.toString(), sim.display.toString().contains("\"ok\""))
        // Selecting by id on the simulator must reach the SDK-side click handler, and back must
        // reach onBack.
        sim.select("ok")
        waitUntil { clicked == 1 }
        sim.back()
        waitUntil { backs == 1 }
        mainLooperRun { g.display.clear() }
        // clear() must remove the layout from the simulator.
        waitUntil { sim.display == null }
    }

    @Test
    fun togglesAndVoiceHintsAreMirroredAsFrames() {
        val g = connected()
        // These calls are made off the main looper, and the frames they mirror are awaited
        // asynchronously.
        g.toggles.put("privacy_mode", JsonPrimitive(true))
        g.voice.registerHint("take a picture")
        waitUntil {
            // newValue is compared as the text "true" because str returns a primitive's content.
            sim.framesOf("runtime_event").any { it.str("kind") == "ToggleChanged" && it.str("key") == "privacy_mode" && it.str("newValue") == "true" }
        }
        waitUntil {
            sim.framesOf("app_voice_hints").any { f -> f["hints"]!!.jsonArray.any { it.jsonObject.str("phrase") == "take a picture" } }
        }
    }

    @Test
    fun aiCallsSendStartAndEndFrames() {
        val g = connected()
        // aiCall returns the block's value and sends the metadata map in the start frame.
        assertEquals(42, mainLooperRun { g.observability.aiCall("vision", mapOf("model" to "m1")) { 42 } })
        // The block's exception propagates out of aiCall, and an end frame is still sent for it.
        val failed = runCatching { mainLooperRun { g.observability.aiCall<Int>("chat") { error("offline") } } }
        assertTrue(failed.isFailure)
        waitUntil { sim.framesOf("ai_call_end").size == 2 }
        assertEquals("m1", sim.framesOf("ai_call_start")[0]["metadata"]!!.jsonObject.str("model"))
        // The destructuring relies on the end frames keeping call order, with vision first and
        // chat second.
        val (ok, bad) = sim.framesOf("ai_call_end")
        assertEquals("true" to "false", ok.str("success") to bad.str("success"))
        assertEquals("offline", bad.str("error_message"))
    }

    @Test
    fun sessionEndShowsItsHintAndState() {
        val g = connected()
        // The reason string sent by the simulator must map to SessionExpireReason.IDLE_TIMEOUT,
        // and the same value must appear in both the hint and the disconnect cause.
        sim.endSession("IDLE_TIMEOUT")
        waitUntil { g.connection.state.value is GlassesState.Disconnected }
        assertEquals(SimulatorHint.SessionExpired(SessionExpireReason.IDLE_TIMEOUT, null), g.connection.simulatorHint.value)
        assertEquals(
            DisconnectCause.SimulatorSessionExpired(SessionExpireReason.IDLE_TIMEOUT, null),
            (g.connection.state.value as GlassesState.Disconnected).cause,
        )
    }
}
