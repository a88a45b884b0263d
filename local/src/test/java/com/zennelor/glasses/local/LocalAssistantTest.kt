/*
 * Runs `local-…` Managed assistant sessions end to end on a simulated local transport. setUp
 * registers a fake speech recognition service and the local tier, then creates the glasses and
 * connects them. Each test writes placeholder weights, starts a session that has one app tool, and
 * then drives turns through wake() and the shadow recognizer. tearDown stops the session, shuts
 * the glasses down and clears both LocalTierRegistry hooks, because those hooks are set through
 * the class name and outlive the test instance.
 */
package com.zennelor.glasses.local

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantSession
import com.zennelor.glasses.core.assistant.LocalTierRegistry
import com.zennelor.glasses.core.assistant.ToolResult
import com.zennelor.glasses.core.assistant.Turn
import com.zennelor.glasses.core.assistant.tool
import com.zennelor.glasses.core.mainLooperRun
import com.zennelor.glasses.core.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** `local-…` assistants off the simulator: turns run through OnDeviceLocalBrain over the llama stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocalAssistantTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var g: ZennelorGlasses
    /**
     * The tool handler appends to this list while the test reads it, so the list is a thread-safe
     * copy-on-write one.
     */
    private val lightsCalls = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // A speech recognition service, so the local simulator's ears (the system recognizer) run.
        val stt = ComponentName(ctx, "test.Recognizer")
        shadowOf(ctx.packageManager).addServiceIfNotPresent(stt)
        shadowOf(ctx.packageManager).addIntentFilterForService(stt, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // The local tier is registered before the glasses are created, so its registry hooks are
        // in place before any session starts.
        ZennelorLocalTier.register(ctx)
        g = ZennelorGlasses.create(ZennelorConfig(appId = "com.zennelor.glasses.test", applicationContext = ctx,
            transport = TransportChoice.Simulated.Local, telemetryConsent = false))
        mainLooperRun { g.connection.connect() }
    }

    @After
    fun tearDown() {
        // runCatching keeps a failing stop or shutdown from hiding the test's own failure, and it
        // lets the registry reset below still run.
        runCatching { mainLooperRun { g.assistant.stop(); g.shutdown() } }
        LocalTierRegistry.brainFactory = null
        LocalTierRegistry.autoResolver = null
    }

    /**
     * Writes a four-byte placeholder at the store's path for the catalog entry, and a file at that
     * path is what these tests treat as installed. `!!` fails the test at once on an id the
     * catalog does not know.
     */
    private fun install(id: String): File = LocalModelStore.fileFor(ctx, LocalModels.byId(id)!!)
        .apply { parentFile!!.mkdirs(); writeText("gguf") }

    /**
     * list() returns null while the kvcache directory does not exist yet, and orEmpty turns that
     * into an empty list.
     */
    private fun kvFiles(): List<String> =
        File(LocalModelStore.modelsDir(ctx), "kvcache").list()?.toList().orEmpty()

    /**
     * The session gets the instructions "Be brief." and one tool, lights_on, whose handler records
     * "on" and returns Ok with "lights are on".
     */
    private fun start(model: String): AssistantSession = mainLooperRun {
        g.assistant.start(AssistantProvider.Managed(model = model)) {
            instructions = "Be brief."
            tool("lights_on", "Turns the lights on.") { lightsCalls += "on"; ToolResult.Ok("lights are on") }
        }
    }

    /** The user says [text] into the phone's recognizer. */
    private fun say(text: String) {
        // Waits until a recognizer has been created, because triggering results before one exists
        // would have no target.
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    /**
     * Keeps only the assistant's text turns, in history order.
     */
    private fun AssistantSession.spoken() = conversationHistory().filterIsInstance<Turn.AssistantText>().map { it.text }

    @Test
    fun localModelRunsTurnsThroughTheOnDeviceBrain() {
        install("local-qwen3-1.7b")
        val session = start("local-qwen3-1.7b")
        // The warm saved the prompt prefix to the KV cache file beside the model.
        waitUntil { kvFiles().isNotEmpty() }
        // Exactly one cache file exists, and its name starts with the model id followed by a dash.
        assertTrue(kvFiles().single().startsWith("local-qwen3-1.7b-"))

        // Woken once warm, the greeting is composed by the model.
        mainLooperRun { session.wake() }
        waitUntil { session.spoken().isNotEmpty() }
        assertTrue(session.spoken().single(), session.spoken().single().startsWith("You said: (the user just woke you"))

        // A turn that asks for the app's tool runs it, then answers with its result.
        say("please run lights_on")
        // The count of two means the greeting plus the reply to the tool turn.
        waitUntil { session.spoken().size == 2 }
        assertEquals(listOf("on"), lightsCalls)
        assertEquals("Done. The tool said: lights are on", session.spoken().last())
        val turns = session.conversationHistory()
        assertTrue(turns.any { it is Turn.UserText && it.text == "please run lights_on" })
        assertTrue(turns.any { it is Turn.ToolReturn && it.output == "lights are on" })
    }

    @Test
    fun autoResolvesToAnInstalledModel() {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // `shl 20` converts MB to bytes: 6,000 MB total and 3,000 MB (3,145,728,000 bytes)
        // available.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6_000L shl 20; availMem = 3_000L shl 20 })
        install("local-qwen25-1.5b")
        val session = start("auto")
        // The brain of the resolved model warmed up.
        waitUntil { kvFiles().isNotEmpty() }
        // Only the 1.5B model is installed, so "auto" resolves to it and its brain writes the
        // cache file.
        assertTrue(kvFiles().single().startsWith("local-qwen25-1.5b-"))
        mainLooperRun { session.wake() }
        say("hello there")
        // `any` is used rather than an exact count, because the greeting is spoken first.
        waitUntil { session.spoken().any { it == "You said: hello there." } }
    }
}
