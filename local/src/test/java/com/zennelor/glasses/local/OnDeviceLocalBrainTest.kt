package com.zennelor.glasses.local

import android.content.Context
import com.zennelor.glasses.core.assistant.LocalBrainStats
import com.zennelor.glasses.core.assistant.LocalBrainTool
import com.zennelor.glasses.core.assistant.LocalModelRequirement
import com.zennelor.glasses.core.mainLooperRun
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The brain over the llama JNI stand-in (stubs/llama). */
@RunWith(RobolectricTestRunner::class)
class OnDeviceLocalBrainTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val spec = LocalModels.byId("local-qwen3-1.7b")!!
    /**
     * One tool, device_info, which turns use to test the tool loop.
     */
    private val tools = listOf(LocalBrainTool("device_info", "Describe the glasses.", null))

    private fun installed(): File = LocalModelStore.fileFor(ctx, spec).apply { parentFile!!.mkdirs(); writeText("gguf") }

    /**
     * The memory provider reports availableMb. The default 0 lets warmUp pass, while 1,000 is too
     * little for this spec, as the last test shows.
     */
    private fun brain(availableMb: Long = 0) = OnDeviceLocalBrain(spec, installed(), { availableMb })

    /**
     * Passes runTurn, in order: the instructions, the user text, the tools, an executor that
     * answers "<name>: Frame, display on", a call recorder, an ignored callback, the
     * streamed-chunk sink and the stats sink.
     */
    private suspend fun OnDeviceLocalBrain.turn(text: String, chunks: StringBuilder = StringBuilder(),
        calls: MutableList<String> = mutableListOf(), stats: MutableList<LocalBrainStats> = mutableListOf()) =
        runTurn("Be brief.", text, tools, { name, _ -> "$name: Frame, display on" }, { name, args -> calls += "$name $args" },
            { _, _ -> }, { chunks.append(it) }, { stats += it })

    @Test
    fun turnRunsTheToolLoopAndStreamsTheReply() {
        val chunks = StringBuilder(); val calls = mutableListOf<String>(); val stats = mutableListOf<LocalBrainStats>()
        val reply = mainLooperRun { brain().turn("please call device_info", chunks, calls, stats) }
        assertEquals(listOf("device_info {}"), calls)
        assertEquals("Done. The tool said: device_info: Frame, display on", reply)
        // Only the prose reached the user, never the tool-call markup.
        assertEquals(reply, chunks.toString())
        assertTrue(stats.single().generationTokens > 0)
        // Without a tool named, the stand-in answers from the user's words, and history is kept.
        val b = brain()
        assertEquals("You said: hello.", mainLooperRun { b.turn("hello") })
        val warm = mutableListOf<LocalBrainStats>()
        mainLooperRun { b.turn("again", stats = warm) }
        // A second turn on the same brain reuses the cached state and reports "warm".
        assertEquals("warm", warm.single().cacheDisposition)
    }

    @Test
    fun prefixStateIsSavedRestoredAndPruned() {
        val kvDir = installed().parentFile!!.resolve("kvcache").apply { mkdirs() }
        // A stale cache file with the same model prefix but another 16-hex suffix.
        val stale = kvDir.resolve("${spec.id}-0123456789abcdef.kv").apply { writeText("old") }
        mainLooperRun { brain().prefillPrefix("Be brief.", tools) }
        val saved = kvDir.listFiles()!!.single()
        // The saved name is the model id, a dash, 16 lower-case hex digits and `.kv`, and the
        // stale file is removed.
        assertTrue(saved.name.matches(Regex("local-qwen3-1\\.7b-[0-9a-f]{16}\\.kv")))
        assertFalse(stale.exists())
        // A later launch restores it instead of prefilling and saving again.
        saved.setLastModified(1_000_000L)
        mainLooperRun { brain().prefillPrefix("Be brief.", tools) }
        assertEquals(1_000_000L, saved.lastModified())
        // A file that does not restore is replaced.
        saved.writeText("garbage")
        mainLooperRun { brain().prefillPrefix("Be brief.", tools) }
        assertTrue(saved.readText().startsWith("ZLLAMA-KV1"))
    }

    @Test
    fun greetingLeavesNoHistory() {
        val b = brain()
        val greeting = mainLooperRun { b.composeGreeting("Be brief.", "Say hi.", tools) }
        assertEquals("You said: (the user just woke you — greet them) Say hi.", greeting)
        val stats = mutableListOf<LocalBrainStats>()
        mainLooperRun { b.turn("hello", stats = stats) }
        // The next turn's prompt holds no greeting exchange: it is shorter than one that would.
        val other = brain(); val withHistory = mutableListOf<LocalBrainStats>()
        mainLooperRun { other.turn("(the user just woke you — greet them) Say hi."); other.turn("hello", stats = withHistory) }
        // Fewer prompt tokens shows that the greeting was not kept in b's history.
        assertTrue(stats.single().promptTokens < withHistory.single().promptTokens)
    }

    @Test
    fun missingOrTooLargeModelsAndCancelledTurns() {
        // A missing weights file and no memory provider.
        val missing = OnDeviceLocalBrain(spec, File(ctx.filesDir, "none.gguf"), null)
        // The cast fails the test if warmUp throws any other exception.
        val e = runCatching { mainLooperRun { missing.warmUp() } }.exceptionOrNull() as LocalModelRequiredException
        assertEquals(LocalModelRequirement.Reason.NotDownloaded, e.requirementReason)
        val big = runCatching { mainLooperRun { brain(availableMb = 1_000).warmUp() } }.exceptionOrNull()
        assertEquals(LocalModelRequirement.Reason.DoesNotFit, (big as LocalModelRequiredException).requirementReason)

        // Cancelled on its first streamed piece, the turn ends as a cancellation; the session stays usable.
        val b = brain()
        val cancelled = mainLooperRun {
            coroutineScope {
                var job: Job? = null
                // LAZY start lets `job` be assigned before the body runs, so the chunk callback
                // can cancel it on the first streamed piece.
                val d = async(start = CoroutineStart.LAZY) {
                    b.runTurn("", "a long question", emptyList(), { _, _ -> "" }, { _, _ -> }, { _, _ -> }, { job?.cancel() }, { })
                }
                job = d
                d.start()
                // await rethrows the cancellation, and runCatching captures it as the block's
                // result.
                runCatching { d.await() }.exceptionOrNull()
            }
        }
        assertTrue(cancelled is CancellationException)
        // The same brain still answers a normal turn after the cancelled one.
        assertEquals("You said: hello.", mainLooperRun { b.turn("hello") })
    }
}
