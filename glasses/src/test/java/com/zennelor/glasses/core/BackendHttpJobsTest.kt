package com.zennelor.glasses.core

import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantSession
import com.zennelor.glasses.core.assistant.AssistantState
import com.zennelor.glasses.core.assistant.Greeting
import com.zennelor.glasses.core.assistant.Turn
import com.zennelor.glasses.stubs.backend.BackendStandIn
import com.zennelor.glasses.stubs.backend.Tls
import com.zennelor.glasses.stubs.browsersim.BrowserSimStandIn
import com.zennelor.glasses.stubs.browsersim.McpWhoamiStandIn
import com.zennelor.glasses.test.BuildConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.BindException

/**
 * The SDK's HTTP jobs as an app runs them through `create()`, against the backend stand-in
 * (`stubs/backend`) on 127.0.0.1:443, which the hosts file maps the SDK's `.example` names to:
 * one test a job.
 */
@RunWith(RobolectricTestRunner::class)
class BackendHttpJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private val made = mutableListOf<ZennelorGlasses>()

    @Before
    fun startBackend() {
        // Port 443 is shared with other test runs on this machine: wait for it to be free.
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                backend = BackendStandIn.start(443)
                return
            } catch (e: BindException) {
                check(System.currentTimeMillis() < end) { "port 443 stayed busy" }
                Thread.sleep(500)
            }
        }
    }

    @After
    fun stop() {
        made.forEach { runCatching { mainLooperRun { it.shutdown() } } }
        BuildConfig.ZENNELOR_PROJECT_KEY = null
        backend.stop()
    }

    private fun create(
        environment: ZennelorEnvironment = ZennelorEnvironment.DEVELOPMENT,
        transport: TransportChoice = TransportChoice.Simulated.Local,
        debug: Boolean = false,
        appId: String? = APP,
    ) = ZennelorGlasses.create(
        ZennelorConfig(appId = appId, applicationContext = app, transport = transport, environment = environment, debug = debug),
    ).also { made += it }

    /** A Managed session started dormant; [model] null leaves model and voice to the dashboard. */
    private fun session(g: ZennelorGlasses, model: String? = "gpt-realtime", memoryUserId: String? = null, cap: Int = 100): AssistantSession =
        mainLooperRun {
            g.assistant.start(AssistantProvider.Managed(model = model, voice = model?.let { "alloy" })) {
                persistentMemory = true
                this.memoryUserId = memoryUserId
                historyCap = cap
            }
        }.also { assertEquals(AssistantState.Dormant, it.state.value) }

    private fun <S, F> ZennelorResult<S, F>.ok(): S = (this as? ZennelorResult.Ok)?.value
        ?: throw AssertionError("expected Ok, got $this")

    @Test
    fun telemetryBatchReachesTheServerGzippedAndIsRetriedAfterAFailure() {
        backend.failNextTelemetry(1)
        val g = create()
        // 50 queued events flush a batch at once (else every 30 s): the baseline plus the app's own.
        repeat(APP_EVENTS) { g.telemetry.trackEvent("clicked", mapOf("n" to it)) }
        waitUntil { backend.telemetryRequests.get() >= 1 }
        assertTrue(backend.telemetryBatches.isEmpty())
        // The failed batch comes back on the first retry, 30 s later; the server stores a batch only
        // once it has gunzipped the body its Content-Encoding names.
        waitUntil(60_000) { backend.telemetryEvents.any { it["name"]?.jsonPrimitive?.content == "clicked" } }
        val names = backend.telemetryEvents.map { it["name"]!!.jsonPrimitive.content }
        assertEquals(APP_EVENTS, names.count { it == "clicked" })
        assertTrue(names.toString(), "app.initialized" in names)
        val batch = backend.telemetryBatches.first()
        assertEquals(APP, batch["appId"]!!.jsonPrimitive.content)
        assertEquals("development", batch["environment"]!!.jsonPrimitive.content)
    }

    @Test
    fun connectionConfigFetchReturnsWhatTheDashboardSet() {
        val g = create()
        assertEquals(null, mainLooperRun { g.connectionConfig.fetch() })
        backend.setConnectionConfig(APP, """{"gateway":"wss://dev.gateway.example","maxSessions":2}""")
        val config = mainLooperRun { g.connectionConfig.fetch() }
        assertEquals(Json.parseToJsonElement("""{"gateway":"wss://dev.gateway.example","maxSessions":2}"""), config)
        assertEquals(config, g.connectionConfig.cached())
        // A cleared dashboard answers null; the last good config stays cached.
        backend.setConnectionConfig(APP, null)
        assertEquals(null, mainLooperRun { g.connectionConfig.fetch() })
        assertEquals(config, g.connectionConfig.cached())
        // An app that sets no appId is known by its package name, as everywhere else.
        backend.setConnectionConfig(app.packageName, """{"gateway":"by-package"}""")
        val byPackage = create(appId = null)
        assertEquals(Json.parseToJsonElement("""{"gateway":"by-package"}"""), mainLooperRun { byPackage.connectionConfig.fetch() })
        // DEVELOPMENT never attests.
        assertEquals(0, backend.attestRequests.get())
    }

    @Test
    fun dashboardAssistantConfigFillsAManagedSession() {
        BuildConfig.ZENNELOR_PROJECT_KEY = "pk_test"
        backend.setAssistantConfig(APP, """{"realtimeModel":"gpt-realtime","voice":"verse","compactionModel":"gpt-4o-mini"}""")
        val s = session(create(), model = null)
        // Only the dashboard named a model, and it takes video.
        assertTrue(s.modelSupportsVideoInput)
        val resolved = ShadowLog.getLogsForTag("Zennelor").map { it.msg }.last { "config resolved" in it }
        assertTrue(resolved, "model=gpt-realtime voice=verse compaction=gpt-4o-mini" in resolved && "dashboard hit" in resolved)
        mainLooperRun { s.stop() }
    }

    @Test
    fun displayHostsALocalClipOncePersistsTheRegistryAndForgetsIt() {
        McpWhoamiStandIn.ensureStarted()
        val sim = BrowserSimStandIn.start()
        try {
            val file = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { (it % 199).toByte() }) }
            val clip = VideoClip(file.path, 2_000, VideoFormat.MP4_H264, 1280, 720)
            val g = create(transport = TransportChoice.Simulated.Browser(sim.url))
            mainLooperRun { g.connection.connect() }.ok()
            assertTrue(g.display.isAvailable)
            assertTrue(mainLooperRun { g.display.prepareVideo(clip) })
            assertEquals(1, backend.mediaUploads.get())
            val hosted = backend.media.values.single()
            assertTrue(hosted.bytes.contentEquals(file.readBytes()))
            // Shown by its URL, with no second upload.
            mainLooperRun { g.display.show { video(clip) } }
            val id = backend.media.keys.single()
            waitUntil { sim.display?.toString()?.contains("/media/$id") == true }
            assertEquals(1, backend.mediaUploads.get())
            // A photo takes the same path as an image.
            val photo = File(app.filesDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
            mainLooperRun { g.display.show { image(Photo(photo.path, 4, 4, PhotoFormat.JPEG, null)) } }
            assertEquals(2, backend.mediaUploads.get())
            val photoId = backend.media.entries.single { it.value.kind == "image" }.key
            assertEquals("image/jpeg", backend.media[photoId]!!.contentType)
            waitUntil { sim.display?.toString()?.contains("/media/$photoId") == true }
            mainLooperRun { g.shutdown() }
            made.remove(g)
            // A new create() in the same app finds the clip already hosted.
            val again = create()
            assertTrue(mainLooperRun { again.display.prepareVideo(clip) })
            assertEquals(2, backend.mediaUploads.get())
            mainLooperRun { again.display.forgetHostedVideo(clip) }
            assertEquals(1, backend.mediaDeletes.get())
            assertFalse(id in backend.media)
        } finally {
            sim.stop()
        }
    }

    @Test
    fun aFailedUploadRecordsNothingAndALaterCallUploads() {
        val file = File(app.filesDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }
        val clip = VideoClip(file.path, 1_000, VideoFormat.MP4_H264, 640, 480)
        val g = create()
        // The server refuses an empty upload.
        assertFalse(mainLooperRun { g.display.prepareVideo(clip) })
        assertEquals(0, backend.mediaUploads.get())
        file.writeBytes(ByteArray(100) { it.toByte() })
        assertTrue(mainLooperRun { g.display.prepareVideo(clip) })
        assertEquals(1, backend.mediaUploads.get())
        assertFalse(mainLooperRun { g.display.prepareVideo(VideoClip(null, 1_000, VideoFormat.MP4_H264, 640, 480)) })
    }

    @Test
    fun attestationGetsAJwtInProductionThatAuthorizesTheGateway() {
        val g = create(ZennelorEnvironment.PRODUCTION)
        waitUntil { backend.attestRequests.get() == 1 }
        // The gateway bearer is now the JWT: the memory the session saves at stop is stored under it.
        val s = session(g)
        s.appendHistory(Turn.UserText("my name is Ada", 1))
        mainLooperRun { s.stop() }
        waitUntil { backend.memory.keys.any { it.startsWith("bearer:") } }
        val jwt = backend.memory.keys.single().removePrefix("bearer:")
        val claims = backend.verifyJwt(jwt) ?: throw AssertionError("not a JWT the server signed: $jwt")
        assertEquals(APP, claims["appId"]!!.jsonPrimitive.content)
        assertEquals("android", claims["platform"]!!.jsonPrimitive.content)
        assertEquals(File(app.filesDir, "zennelor-anonymous-device-id").readText(), claims["sub"]!!.jsonPrimitive.content)
    }

    @Test
    fun memoryLoadsCompactsThroughChatCompletionsAndSavesTheExtractedProfile() {
        BuildConfig.ZENNELOR_PROJECT_KEY = "pk_test"
        backend.memory["user-1"] = Json.parseToJsonElement("""{"name":"Ada"}""").jsonObject
        val s = session(create(), memoryUserId = "user-1", cap = 3)
        // Let the profile load finish before the session ends (start launches it).
        Thread.sleep(1_000)
        listOf(Turn.UserText("hello there", 1), Turn.AssistantText("hi", 2), Turn.UserText("what is new", 3), Turn.AssistantText("not much", 4))
            .forEach(s::appendHistory)
        // Over the cap of 3: the summarizer's chat completion replaces the turns with a summary.
        waitUntil { s.conversationHistory().firstOrNull().let { it is Turn.AssistantText && "Summary" in it.text } }
        assertEquals(1, backend.chatRequests.size)
        s.appendHistory(Turn.UserText("I live in Paris", 5))
        mainLooperRun { s.stop() }
        // At stop the profile is extracted from the loaded one and the turns, then saved.
        waitUntil { backend.memory["user-1"]?.containsKey("home_city") == true }
        assertEquals(Json.parseToJsonElement("""{"name":"Ada","home_city":"Paris"}"""), backend.memory["user-1"])
        assertEquals(2, backend.chatRequests.size)
    }

    @Test
    fun debugChannelSendsInitAndEventsAndInjectsAnInboundFrame() {
        val mcp = McpWhoamiStandIn.ensureStarted()
        BuildConfig.ZENNELOR_PROJECT_KEY = "pk_test"
        val g = create(transport = TransportChoice.RealMeta, debug = true)
        // The probe and dial retry on backoff (1 s, 2 s, 4 s …).
        waitUntil(30_000) { backend.debugFrames.isNotEmpty() }
        val init = Json.parseToJsonElement(backend.debugFrames.first()).jsonObject
        assertEquals("session_init", init["type"]!!.jsonPrimitive.content)
        assertEquals("debug_${File(app.filesDir, "zennelor-anonymous-device-id").readText()}", init["clientId"]!!.jsonPrimitive.content)
        assertEquals(APP, init["projectInstallId"]!!.jsonPrimitive.content)
        g.toggles.put("privacy_mode", JsonPrimitive(true))
        waitUntil { backend.debugFrames.any { "\"eventType\":\"toggle\"" in it } }
        // A live assistant session takes the injected text as the user's turn and answers it.
        val s = mainLooperRun {
            g.assistant.start(AssistantProvider.Managed("gpt-realtime", "alloy")) { startActive = true; greeting = Greeting.Off }
        }
        assertEquals(AssistantState.Active, s.state.value)
        assertEquals(1, backend.sendDebugInbound("""{"type":"inject","text":"what am I looking at"}"""))
        // The inject's breadcrumb is forwarded back as a log event.
        waitUntil { backend.debugFrames.any { "debug inject: \\\"what am I looking at\\\"" in it } }
        waitUntil { s.conversationHistory().any { it is Turn.AssistantText && it.text == "You said: what am I looking at." } }
        waitUntil { backend.debugFrames.any { "\"eventType\":\"assistant.assistantspoke\"" in it } }
        mainLooperRun { s.stop() }
        assertTrue(mcp.installId.isNotEmpty())
    }

    private companion object {
        const val APP = "com.example.app"
        const val APP_EVENTS = 49
    }
}
