package com.zennelor.glasses.core

import com.zennelor.glasses.core.assistant.AssistantCatalog
import com.zennelor.glasses.core.assistant.AssistantConfigBuilder
import com.zennelor.glasses.core.assistant.AssistantError
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantException
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantSession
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
import kotlin.time.Duration.Companion.seconds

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

    /** The backend stand-in on 443 (the SDK's URLs carry no port); another run may hold 443 for a while. */
    private fun startBackend(): BackendStandIn {
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                return BackendStandIn.start(443).also { backend = it }
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    /** The browser simulator with the MCP backchannel answered locally. */
    private fun browserSim(): ZennelorGlasses {
        McpWhoamiStandIn.ensureStarted()
        val s = BrowserSimStandIn.start().also { sim = it }
        return create(TransportChoice.Simulated.Browser(s.url))
    }

    /** A Managed cloud session on the browser simulator, without greeting, woken. */
    private fun wakeManagedOnBrowserSim(configure: AssistantConfigBuilder.() -> Unit): AssistantSession {
        val g = browserSim()
        return mainLooperRun {
            g.assistant.start(AssistantProvider.Managed(model = "gpt-realtime", voice = "alloy")) {
                compactionModel = "gpt-4o-mini"
                greeting = Greeting.Off
                configure()
            }.also { it.wake() }
        }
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
                tool("startTimer", "Counts down") { ToolResult.Ok("counting") }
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
        // A camel-case tool name matches the words inside it.
        sim!!.say("start a timer")
        waitFor<AssistantEvent.ToolResultEvent> { it.name == "startTimer" && it.output == "counting" }
        sim!!.say("go to sleep")
        waitUntil { session.state.value == AssistantState.Dormant }
        mainLooperRun { session.stop() }
        assertEquals(AssistantState.Stopped, session.state.value)
        waitFor<AssistantEvent.SessionEnded> { it.reason == AssistantEvent.EndReason.User }
    }

    /**
     * Managed cloud on the local simulator in DEVELOPMENT: the gateway bearer is the project key the
     * app's BuildConfig bakes in. The local simulator's mic is silent, so the user's turns reach the
     * model as a photo with a question ([AssistantSession.includeImage]).
     */
    @Test
    fun managedCloudConnectsRepliesRunsToolsCompactsAndRemembers() {
        com.zennelor.glasses.test.BuildConfig.ZENNELOR_PROJECT_KEY = "pk_test_assistant"
        val backend = startBackend()
        backend.memory["user-1"] = buildJsonObject { put("name", "Ada") }
        val g = create(TransportChoice.Simulated.Local)
        val session = mainLooperRun {
            g.assistant.start(AssistantProvider.Managed(model = "gpt-realtime", voice = "alloy")) {
                instructions = "Answer in one sentence."
                compactionModel = "gpt-4o-mini"
                historyCap = 3
                persistentMemory = true
                memoryUserId = "user-1"
                tool("get_weather", "The weather in a city", citySchema) { args -> ToolResult.Ok("sunny in ${args["city"]}") }
            }
        }
        assertEquals(AssistantState.Dormant, session.state.value)
        mainLooperRun { session.wake() }
        assertEquals(AssistantState.Active, session.state.value)
        assertEquals(1, backend.realtimeSessions.get())
        assertEquals("gpt-realtime", waitFor<AssistantEvent.SessionStarted>().model)
        // The default greeting: a reply with audio.
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript.startsWith("Hello") }
        waitFor<AssistantEvent.AssistantAudioFinished>()
        // A user turn naming the tool: the tool runs and its result goes back to the model.
        mainLooperRun { session.includeImage("https://example.org/street.jpg", "get weather for Paris") }
        val result = waitFor<AssistantEvent.ToolResultEvent> { it.name == "get_weather" }
        assertTrue(result.output, result.output.startsWith("sunny in"))
        assertTrue(backend.realtimeEvents.contains("conversation.item.create"))
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript.startsWith("The get_weather tool returned: sunny") }
        // Past historyCap the turns are summarized through chat completions.
        waitUntil { session.conversationHistory(20).any { it.toString().contains("Summary of the earlier conversation") } }
        assertTrue(backend.chatRequests.any { it.toString().contains("gpt-4o-mini") })
        // end_conversation ends the conversation: the session goes dormant.
        mainLooperRun { session.includeImage("https://example.org/door.jpg", "thanks, end conversation") }
        waitFor<AssistantEvent.ToolCalled> { it.name == "end_conversation" }
        waitUntil { session.state.value == AssistantState.Dormant }
        assertTrue(events().contains(AssistantEvent.WentDormant))
        // Awake again on the same session, then stop: the profile is regenerated from the turns.
        mainLooperRun { session.wake() }
        assertEquals(2, backend.realtimeSessions.get())
        mainLooperRun { session.sleep(); session.stop() }
        assertEquals(AssistantState.Stopped, session.state.value)
        waitUntil { backend.chatRequests.any { it["response_format"] != null && it.toString().contains("Ada") } }
    }

    /**
     * A `local-…` model on the browser simulator runs server-side: HostedLocalBrain posts chat
     * completions to the gateway with the simulator's token. The ConversationLoop takes turns; the
     * InterruptionClassifier lets the user's speech onset cut a reply short.
     */
    @Test
    fun localModelOnTheBrowserSimTakesTurnsThroughTheHostedBrainAndBargesIn() {
        val backend = startBackend()
        val g = browserSim()
        val sim = sim!!
        val session = mainLooperRun {
            g.assistant.start(AssistantProvider.Managed(model = "local-qwen3-0.6b", voice = "system")) {
                compactionModel = "gpt-4o-mini"
                tool("get_weather", "The weather in a city", citySchema) { args -> ToolResult.Ok("sunny in ${args["city"]}") }
            }
        }
        mainLooperRun { session.wake() }
        assertEquals("local", waitFor<AssistantEvent.SessionStarted>().provider)
        // The greeting is being spoken when the user starts talking: the reply is cut short.
        waitUntil { sim.spoken.isNotEmpty() }
        sim.speechOnset()
        waitUntil { sim.framesOf("cancel_speak").isNotEmpty() }
        waitFor<AssistantEvent.AssistantAudioFinished>()
        // The user's turn: the hosted brain calls the tool, then speaks what it returned.
        sim.say("get weather for Paris")
        waitFor<AssistantEvent.UserSpoke> { it.transcript == "get weather for Paris" }
        val result = waitFor<AssistantEvent.ToolResultEvent> { it.name == "get_weather" }
        assertTrue(result.output, result.output.startsWith("sunny in"))
        waitUntil { sim.spoken.any { it.startsWith("The get_weather tool returned") } }
        // Back to listening once the reply is spoken: the next turn is answered with the first in its history.
        waitUntil { events().count { it == AssistantEvent.AssistantAudioFinished } >= 2 }
        sim.say("my name is Ada")
        waitUntil { sim.spoken.any { it.contains("my name is Ada") } }
        val last = backend.chatRequests.last { it["stream"] != null }
        assertEquals(JsonPrimitive("local-qwen3-0.6b"), last["model"])
        assertTrue(last.toString(), last.toString().contains("sunny in"))
        mainLooperRun { session.stop() }
        assertEquals(AssistantState.Stopped, session.state.value)
    }

    /**
     * Managed cloud on the browser simulator (bearer: the simulator's token): the user speaks into
     * the glasses' mic, the gateway's VAD ends the turn, the reply's audio plays on the glasses,
     * the user's facts are remembered at stop, and a spoken goodbye ends the conversation.
     */
    @Test
    fun managedCloudAnswersASpokenTurnWithAudio() {
        val backend = startBackend()
        val session = wakeManagedOnBrowserSim {
            persistentMemory = true
            memoryUserId = "user-2"
        }
        val sim = sim!!
        val said = "my name is Ada and I would like a long answer about the weather in the mountains"
        backend.queueTranscript(said)
        sim.say(said)
        waitFor<AssistantEvent.UserSpoke> { it.transcript == said }
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript == "You said: $said." }
        // The reply's audio plays on the glasses until the user talks over it.
        waitFor<AssistantEvent.AssistantAudioStarted>()
        backend.queueTranscript("hold on")
        sim.say("hold on")
        waitFor<AssistantEvent.AssistantAudioFinished>()
        assertTrue(sim.framesOf("tts_audio_chunk").isNotEmpty())
        waitUntil { sim.framesOf("tts_audio_flush").isNotEmpty() }
        assertTrue(backend.realtimeEvents.contains("response.cancel"))
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript == "You said: hold on." }
        waitUntil { events().count { it == AssistantEvent.AssistantAudioFinished } >= 2 }
        backend.queueTranscript("ok, end conversation")
        sim.say("ok, end conversation")
        waitFor<AssistantEvent.ToolCalled> { it.name == "end_conversation" }
        waitUntil { session.state.value == AssistantState.Dormant }
        mainLooperRun { session.stop() }
        waitUntil { backend.memory["user-2"]?.get("name") == JsonPrimitive("Ada") }
    }

    /** A gateway that goes away mid-session is re-attached with the history replayed; silence then ends the session. */
    @Test
    fun managedCloudReattachesAfterADropAndEndsOnSilence() {
        com.zennelor.glasses.test.BuildConfig.ZENNELOR_PROJECT_KEY = "pk_test_assistant"
        val first = startBackend()
        val g = create(TransportChoice.Simulated.Local)
        val session = mainLooperRun {
            g.assistant.start(AssistantProvider.Managed(model = "gpt-realtime", voice = "alloy")) {
                compactionModel = "gpt-4o-mini"
                sleepAfterSilence(3.seconds)
            }
        }
        mainLooperRun { session.wake() }
        waitFor<AssistantEvent.AssistantAudioFinished>()
        first.stop()
        waitUntil { session.state.value == AssistantState.Reconnecting }
        val second = startBackend()
        waitFor<AssistantEvent.Reconnected>(20_000)
        assertEquals(AssistantState.Active, session.state.value)
        assertTrue(second.realtimeEvents.toString(), second.realtimeEvents.contains("conversation.item.create"))
        waitUntil(10_000) { session.state.value == AssistantState.Stopped }
    }

    /**
     * Managed cloud on the browser simulator: sleep→wake at once leaves one gateway socket, a close from
     * the gateway is re-attached like a drop, and a cancelled reply sends no more audio to the glasses.
     */
    @Test
    fun managedCloudWakesAtOnceReattachesAfterAGatewayCloseAndCancelsAReply() {
        val backend = startBackend()
        val session = wakeManagedOnBrowserSim {}
        val sim = sim!!
        repeat(30) {
            mainLooperRun { session.sleep(); session.wake() }
            assertEquals(AssistantState.Active, session.state.value)
        }
        waitUntil(5_000) { backend.realtimeSockets.size == 1 }
        // 1001 from the gateway while Active.
        backend.realtimeSockets.forEach { it.close(1001, "going away") }
        waitFor<AssistantEvent.Reconnected>(2_000)
        waitUntil(1_000) { session.state.value == AssistantState.Active }
        backend.queueTranscript("are you back")
        sim.say("are you back")
        waitFor<AssistantEvent.AssistantSpoke> { it.transcript == "You said: are you back." }
        // cancelSpeak() while a reply plays: no chunk reaches the glasses after the flush.
        fun types() = sim.frames.map { it["type"].toString().trim('"') }
        repeat(5) {
            waitUntil { events().count { it == AssistantEvent.AssistantAudioStarted } == events().count { it == AssistantEvent.AssistantAudioFinished } }
            val chunks = sim.framesOf("tts_audio_chunk").size
            mainLooperRun { session.say("a long reply to cut short ".repeat(4)) }
            waitUntil { sim.framesOf("tts_audio_chunk").size > chunks }
            mainLooperRun { session.cancelSpeak() }
            Thread.sleep(300)
            val after = types().let { it.subList(it.lastIndexOf("tts_audio_flush") + 1, it.size) }
            assertTrue(after.toString(), "tts_audio_chunk" !in after)
        }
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
        assertEquals(AssistantError.AlreadyActive, refusal { g.assistant.start(AssistantProvider.Mock()) {} })
        mainLooperRun { session.sleep() } // dormant already: nothing to do
        mainLooperRun { session.stop() }
        assertEquals(AssistantError.SessionEnded, refusal { session.wake() })
        assertEquals(AssistantError.SessionEnded, refusal { session.start() })
        mainLooperRun { session.stop() } // stopping twice is a no-op
        assertEquals(AssistantState.Stopped, session.state.value)
        // Off the browser simulator in DEVELOPMENT, a cloud model needs the baked project key.
        val cloud = mainLooperRun {
            g.assistant.start(AssistantProvider.Managed(model = "gpt-realtime", voice = "alloy")) { compactionModel = "gpt-4o-mini" }
        }
        assertEquals(AssistantState.Stopped, cloud.state.value)
        waitFor<AssistantEvent.Error> { it.kind == "session_start" && it.message.contains("no credential resolved") }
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
