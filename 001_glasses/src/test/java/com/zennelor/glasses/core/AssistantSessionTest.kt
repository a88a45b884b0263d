package com.zennelor.glasses.core

import com.zennelor.glasses.core.assistant.AssistantCatalog
import com.zennelor.glasses.core.assistant.AssistantError
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantException
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantState
import com.zennelor.glasses.core.assistant.Greeting
import com.zennelor.glasses.core.assistant.ToolResult
import com.zennelor.glasses.core.assistant.tool
import com.zennelor.glasses.stubs.backend.BackendStandIn
import com.zennelor.glasses.stubs.browsersim.BrowserSimStandIn
import com.zennelor.glasses.stubs.browsersim.McpWhoamiStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The voice assistant through `g.assistant.start(provider) { … }` as an app runs it: one test a job. */
@RunWith(RobolectricTestRunner::class)
class AssistantSessionTest {
    private var g: ZennelorGlasses? = null
    private var backend: BackendStandIn? = null
    private var sim: BrowserSimStandIn? = null

    @After
    fun shutdown() {
        g?.let { mainLooperRun { it.assistant.stop(); it.shutdown() } }
        backend?.stop()
        sim?.stop()
        com.zennelor.glasses.test.BuildConfig.ZENNELOR_PROJECT_KEY = null
    }

    private fun create(transport: TransportChoice): ZennelorGlasses {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        installSpeechRecognizer(app)
        return ZennelorGlasses.create(ZennelorConfig(appId = "com.example.app", applicationContext = app, transport = transport))
            .also { g = it; mainLooperRun { it.connection.connect() } }
    }

    /** The browser simulator with the MCP backchannel answered locally. */
    private fun browserSim(): ZennelorGlasses {
        McpWhoamiStandIn.ensureStarted()
        val s = BrowserSimStandIn.start().also { sim = it }
        return create(TransportChoice.Simulated.Browser(s.url))
    }

    private fun events(): List<AssistantEvent> =
        mainLooperRun { g!!.runtime.snapshotEvents() }.filterIsInstance<RuntimeEvent.Assistant>().map { it.event }

    private inline fun <reified E : AssistantEvent> waitFor(timeoutMs: Long = 10_000, crossinline ok: (E) -> Boolean = { true }): E {
        var found: E? = null
        waitUntil(timeoutMs) { found = events().filterIsInstance<E>().firstOrNull { ok(it) }; found != null }
        return found!!
    }

    private val citySchema = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") { putJsonObject("city") { put("type", "string") } }
    }

    @Test
    fun mockWakesSaysRunsToolsSleepsAndStops() {
        val g = browserSim()
        var lights = 0
        val session = mainLooperRun {
            g.assistant.start(AssistantProvider.Mock()) {
                tool("lights", "Turn the room lights on or off") { lights++; ToolResult.Ok("lights on") }
                sleepOnPhrase("go to sleep")
            }
        }
        assertEquals(AssistantState.Dormant, session.state.value)
        mainLooperRun { session.wake() }
        assertEquals(AssistantState.Active, session.state.value)
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript.startsWith("Welcome back") }
        mainLooperRun { session.say("hello there") }
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript == "hello there" }
        sim!!.say("please turn the lights on")
        waitFor<AssistantEvent.ToolResultEvent> { it.name == "lights" && it.output == "lights on" }
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript == "ok, lights" }
        assertEquals(1, lights)
        sim!!.say("go to sleep")
        waitUntil { session.state.value == AssistantState.Dormant }
        mainLooperRun { session.stop() }
        assertEquals(AssistantState.Stopped, session.state.value)
        waitFor<AssistantEvent.SessionEnded> { it.reason == AssistantEvent.EndReason.User }
    }

    @Test
    fun lifecycleGateRefusesWhatItShould() {
        val g = create(TransportChoice.Simulated.Local)
        val session = mainLooperRun { g.assistant.start(AssistantProvider.Mock()) { greeting = Greeting.Off } }
        fun refusal(block: suspend () -> Unit): AssistantError? =
            (runCatching { mainLooperRun { block() } }.exceptionOrNull() as? AssistantException)?.error
        assertEquals(AssistantError.NotReady, refusal { session.say("too early") })
        val second = runCatching { mainLooperRun { g.assistant.createSession(session.config).start() } }.exceptionOrNull()
        assertEquals(AssistantError.AlreadyActive, (second as AssistantException).error)
        mainLooperRun { session.sleep() } // dormant already: nothing to do
        mainLooperRun { session.stop() }
        assertEquals(AssistantError.SessionEnded, refusal { session.wake() })
        assertEquals(AssistantError.SessionEnded, refusal { session.start() })
        mainLooperRun { session.stop() } // stopping twice is a no-op
        assertEquals(AssistantState.Stopped, session.state.value)
    }

    @Test
    fun catalogListsModelsAndVoices() {
        val ids = AssistantCatalog.realtimeModels.map { it.id }
        assertTrue(ids.toString(), AssistantProvider.Managed.DEFAULT_MODEL in ids)
        assertTrue(AssistantCatalog.isKnownVoice(AssistantProvider.Managed.DEFAULT_VOICE))
        assertEquals(AssistantCatalog.voices, AssistantCatalog.voicesForModel(ids.first()))
        assertTrue(AssistantCatalog.realtimeModels.first { it.id == AssistantProvider.Managed.DEFAULT_MODEL }.reasoningCapable)
        assertTrue(!AssistantCatalog.isKnownModel("local-qwen3-0.6b"))
    }
}
