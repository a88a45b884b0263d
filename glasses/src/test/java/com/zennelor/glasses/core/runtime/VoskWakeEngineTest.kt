package com.zennelor.glasses.core.runtime

import android.Manifest
import android.media.AudioRecord
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TranscriptionConfig
import com.zennelor.glasses.stubs.backend.Tls
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * No real Vosk model can be had here (and libvosk has no linux-aarch64 build), so the model store is
 * tested on a small zip served over HTTPS under the model URL's own host, which the test JVM's hosts
 * file points at this machine; the engine is tested over a recognizer the test supplies.
 */
@RunWith(RobolectricTestRunner::class)
class VoskWakeEngineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val model = "vosk-model-small-en-us-0.15"
    private val conf = "--sample-frequency=16000\n".toByteArray()

    private fun zip(vararg entries: Pair<String, ByteArray?>): Buffer {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, bytes) in entries) {
                z.putNextEntry(ZipEntry(name))
                bytes?.let(z::write)
                z.closeEntry()
            }
        }
        return Buffer().write(out.toByteArray())
    }

    /** The default model URL, on the local server's port. */
    private fun url(path: String? = null): String =
        VoskRecognizerFactory.DEFAULT_MODEL_URL.toHttpUrl().newBuilder().port(server.port)
            .apply { path?.let { encodedPath(it) } }.build().toString()

    private fun serve() {
        server.useHttps(Tls.serverContext(Tls.dir()).socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                VoskRecognizerFactory.DEFAULT_MODEL_URL.toHttpUrl().encodedPath -> MockResponse().setBody(
                    zip("$model/" to null, "$model/conf/model.conf" to conf, "$model/README" to ByteArray(300) { it.toByte() }),
                )
                "/slip.zip" -> MockResponse().setBody(zip("$model/conf/model.conf" to conf, "../outside" to conf))
                "/noconf.zip" -> MockResponse().setBody(zip("$model/am/final.mdl" to conf))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun theModelZipIsDownloadedFromItsHostAndUnpackedOnlyWhenSafeAndComplete() {
        serve()
        val parent = File(app.filesDir, "models").apply { mkdirs() }
        val dir = File(parent, model)
        val http = OkHttpClient()
        assertTrue(ModelStore.downloadAndUnzip(url(), parent, dir, http))
        val asked = server.takeRequest().headers.let { it[":authority"] ?: it["Host"] }
        assertEquals("alphacephei.com:${server.port}", asked)
        assertArrayEquals(conf, File(dir, "conf/model.conf").readBytes())
        assertEquals(300L, File(dir, "README").length())

        // An entry escaping the folder, a zip without conf/ and a missing file all fail.
        for (bad in listOf("/slip.zip", "/noconf.zip", "/missing.zip")) {
            assertFalse(bad, ModelStore.downloadAndUnzip(url(bad), parent, dir, http))
        }
        assertFalse(File(app.filesDir, "outside").exists())
    }

    @Test
    fun withoutALoadableModelTheEngineReportsTheRecognizerUnavailableAndTakesNoMic() {
        serve()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val opened = CopyOnWriteArrayList<AudioRecord>()
        ShadowAudioRecord.setSourceProvider { opened += it; object : ShadowAudioRecord.AudioRecordSource {} }
        val arbiter = MicResourceArbiter(app, scope = CoroutineScope(SupervisorJob() + Dispatchers.Default))
        val errors = CopyOnWriteArrayList<Throwable>()
        VoskWakeEngine(arbiter, VoskRecognizerFactory(app, url()))
            .start(TranscriptionConfig(), { }, { errors += it })

        waitFor { errors.isNotEmpty() }
        assertEquals(listOf<Throwable>(SttError.RecognizerUnavailable), errors.toList())
        // The zip was fetched and unpacked, but it holds no real model: the folder is dropped so the
        // next start downloads again.
        assertEquals(1, server.requestCount)
        assertFalse(File(app.filesDir, model).exists())
        assertTrue(opened.isEmpty())
    }

    private class FakeRecognizer(private val finalEvery: Int) : WakeRecognizer {
        var fed = 0
        @Volatile var closed = false
        override fun acceptWaveform(samples: ByteArray, length: Int): Boolean = ++fed % finalEvery == 0
        override fun partialResult(): String = if (fed % 2 == 0) """{"partial":"hey"}""" else """{"partial":"  "}"""
        override fun result(): String = """{"text":" hey glasses "}"""
        override fun close() { closed = true }
    }

    @Test
    fun theEngineTurnsSharedMicAudioIntoTranscriptsUntilInvalidated() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val opened = CopyOnWriteArrayList<AudioRecord>()
        ShadowAudioRecord.setSourceProvider { rec ->
            if (opened.none { it === rec }) opened += rec
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(2)
                    return size
                }
            }
        }
        val arbiter = MicResourceArbiter(app, scope = CoroutineScope(SupervisorJob() + Dispatchers.Default))
        val recognizer = FakeRecognizer(finalEvery = 5)
        val rates = CopyOnWriteArrayList<Float>()
        val factory = object : WakeRecognizerFactory {
            override suspend fun create(sampleRate: Float) = recognizer.also { rates += sampleRate }
        }
        val heard = CopyOnWriteArrayList<Transcript>()
        val handle = VoskWakeEngine(arbiter, factory).start(TranscriptionConfig(partial = true), { heard += it }, { throw it })

        waitFor { heard.count { it is Transcript.Final } >= 2 }
        assertEquals(listOf(16_000f), rates.toList())
        val firstFive = heard.take(3)
        // Buffers 1..5: partials only where the hypothesis is not blank (2, 4), then the final.
        assertEquals(
            listOf(Transcript.Partial("hey", 0.0), Transcript.Partial("hey", 0.0), Transcript.Final("hey glasses", 1.0, null, null)),
            firstFive,
        )
        handle.close()
        waitFor { recognizer.closed && opened.single().recordingState == AudioRecord.RECORDSTATE_STOPPED }
        val fed = recognizer.fed
        Thread.sleep(50)
        assertEquals(fed, recognizer.fed)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }
}
