/*
 * Checks that LocalSttRegistry builds its recognizer lazily through recognizerFactory, hands every
 * caller the same stored instance, and builds again only after reset. With no factory set, resolve
 * gives null. The registry is global state, so the test clears it both before and after.
 */
package com.zennelor.glasses.core.assistant

import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalSttRegistryTest {

    /**
     * Stub with no behaviour; the test checks only its identity and type.
     */
    private class AppRecognizer : LocalRecognizer {
        override suspend fun isReady() = true
        override suspend fun warmUp() = Unit
        override fun start(config: TranscriptionConfig, emit: (Transcript) -> Unit) = Unit
        override fun feed(pcm16: ByteArray, sampleRate: Int) = Unit
        override fun stop() = Unit
    }

    @Test
    fun theAppsRecognizerIsBuiltOnFirstResolveAndKeptUntilReset() {
        LocalSttRegistry.recognizerFactory = null
        LocalSttRegistry.reset()
        assertNull(LocalSttRegistry.resolve())

        val builds = AtomicInteger()
        // Counts each factory call so the test can tell a reuse from a rebuild.
        LocalSttRegistry.recognizerFactory = { builds.incrementAndGet(); AppRecognizer() }
        // Callers racing the first resolve all get the one instance that was stored.
        val pool = Executors.newFixedThreadPool(8)
        // All eight tasks block on this latch and are released together, so their first resolve
        // calls overlap.
        val go = CountDownLatch(1)
        val got = (1..8).map { pool.submit<LocalRecognizer?> { go.await(); LocalSttRegistry.resolve() } }
        go.countDown()
        val first = got.first().get(5, TimeUnit.SECONDS)!!
        got.forEach { assertSame(first, it.get(5, TimeUnit.SECONDS)) }
        pool.shutdown()
        assertTrue(first is AppRecognizer)

        // A later resolve returns the stored instance without calling the factory again.
        val before = builds.get()
        assertSame(first, LocalSttRegistry.resolve())
        assertEquals(before, builds.get())

        LocalSttRegistry.reset()
        // After reset the factory runs exactly once more and gives a different instance.
        val second = LocalSttRegistry.resolve()
        assertNotSame(first, second)
        assertEquals(before + 1, builds.get())

        LocalSttRegistry.recognizerFactory = null
        LocalSttRegistry.reset()
        assertNull(LocalSttRegistry.resolve())
    }
}
