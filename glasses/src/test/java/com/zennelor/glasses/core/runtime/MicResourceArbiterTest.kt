/*
 * Checks that MicResourceArbiter shares one AudioRecord among overlapping leases, stamps buffers
 * on one clock per recording, and stops the recorder when the last lease is released. A
 * Robolectric source feeds the shadow recorder a full buffer every couple of milliseconds. Each
 * recorder the source sees is logged, so the test can count how many were opened.
 */
package com.zennelor.glasses.core.runtime

import android.Manifest
import android.media.AudioRecord
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MicResourceArbiterTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Distinct recorders seen, in the order of their first read.
     */
    private val records = CopyOnWriteArrayList<AudioRecord>()

    /** Every recorder the arbiter opens reads paced audio (the provider is asked on each read). */
    private fun installMic() = ShadowAudioRecord.setSourceProvider { record ->
        if (records.none { it === record }) records += record
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Pacing makes buffers arrive over time instead of all at once, and returning size
                // means every read fills the request.
                Thread.sleep(2)
                return size
            }
        }
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls every 5 ms and throws IllegalStateException once 5 seconds have passed.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }

    private class Sink : MicResourceArbiter.BufferHandler {
        val stamps = CopyOnWriteArrayList<Long>()
        override fun onBuffer(samples: ByteArray, sampleRate: Int, timestampMs: Long) {
            // Given the 20 ms step checked below, 640 bytes at 16,000 Hz works out to 320 samples
            // of 2 bytes each.
            assertEquals(640, samples.size)
            assertEquals(16_000, sampleRate)
            stamps += timestampMs
        }
    }

    @Test
    fun leasesShareOneRecorderThatStopsWithTheLastRelease() = runBlocking {
        installMic()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val arbiter = MicResourceArbiter(app, scope = scope)
        // With RECORD_AUDIO not yet granted, no lease is handed out.
        assertNull(arbiter.acquireShared(Sink()))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        val a = Sink()
        val b = Sink()
        val leaseA = arbiter.acquireShared(a)!!
        waitFor { a.stamps.size >= 3 }
        val leaseB = arbiter.acquireShared(b)!!
        waitFor { b.stamps.size >= 3 }
        assertEquals(1, records.size)
        // One nominal clock per recording: 20 ms a buffer from zero; a later lease joins mid-stream.
        val seen = a.stamps.toList()
        assertEquals(seen.indices.map { it * 20L }, seen)
        assertTrue(b.stamps.first() > 0)
        // From the first shared stamp on, b receives the same stamps as a.
        assertEquals(seen.drop(seen.indexOf(b.stamps.first())).take(3), b.stamps.take(3))

        leaseA.release()
        val seenByA = a.stamps.size
        val bBefore = b.stamps.size
        waitFor { b.stamps.size >= bBefore + 3 }
        // After release a receives nothing more, while the recorder keeps running for b.
        assertEquals(seenByA, a.stamps.size)
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, records.single().recordingState)

        leaseB.release()
        // A second release of the same lease has no further effect.
        leaseB.release()
        // The stop is visible as soon as the last release returns.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, records.single().recordingState)

        // The next lease opens a fresh recorder whose clock starts again at zero.
        val c = Sink()
        val leaseC = arbiter.acquireShared(c)!!
        waitFor { c.stamps.size >= 2 }
        assertEquals(2, records.size)
        assertEquals(listOf(0L, 20L), c.stamps.take(2))
        leaseC.release()
        scope.cancel()
    }
}
