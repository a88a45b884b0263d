package com.zennelor.glasses.brilliant

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.zennelor.glasses.core.ActiveState
import com.zennelor.glasses.core.AudioChunkConfig
import com.zennelor.glasses.core.AudioError
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.DisconnectCause
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.PhotoConfig
import com.zennelor.glasses.core.Resolution
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.mainLooperRun
import com.zennelor.glasses.core.waitUntil
import com.zennelor.stubs.brilliant.BrilliantGlassesStandIn
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** ZennelorGlasses.create() with Auto and bonded Frame/Halo glasses (the device stand-in). */
@RunWith(RobolectricTestRunner::class)
class BrilliantGlassesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both fields stay null until connected() runs, so close() skips whichever one a test never
     * made.
     */
    private var glasses: BrilliantGlassesStandIn? = null
    private var sdk: ZennelorGlasses? = null

    /** Bond [name], create the SDK with Auto and connect it. */
    private fun connected(name: String = "Frame 7C"): Pair<BrilliantGlassesStandIn, ZennelorGlasses> {
        val g = BrilliantGlassesStandIn(name = name).install(app).also { glasses = it }
        // What BrilliantStartup does at process start (core's StartupTest runs the provider).
        ZennelorBrilliant.register()
        // The phone has no Meta glasses, whatever earlier tests in this JVM left behind.
        val config = ZennelorConfig(applicationContext = app, transport = TransportChoice.Auto, hasBondedMetaDevice = { false })
        val sdk = ZennelorGlasses.create(config)
        this.sdk = sdk
        // The transport is fixed at create time and is checked before any connection is tried.
        assertEquals(TransportChosen.BRILLIANT_BLE, sdk.transportChosen)
        // connect() returning Ok does not mean the state is already Active, which is why tests
        // still wait for it.
        assertEquals(ZennelorResult.Ok(Unit), mainLooperRun { sdk.connection.connect() })
        return g to sdk
    }

    @After
    fun close() {
        sdk?.let { mainLooperRun { it.shutdown() } }
        glasses?.close()
    }

    /** The pitch of PCM16 LE mono at [rate], from its zero crossings, to the nearest 50 Hz. */
    private fun pitch(pcm: ByteArray, rate: Int): Int {
        // Samples are read as signed little-endian shorts, as PCM16 LE needs.
        val s = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A sign change between neighbouring samples counts as one crossing, and a zero sample
        // counts as non-negative.
        val crossings = (1 until s.limit()).count { (s[it - 1] < 0) != (s[it] < 0) }
        // A tone at f Hz crosses zero 2f times a second, so f = crossings·rate / (2·samples); for
        // example, 160 crossings in 1600 samples at 8000 Hz give 400 Hz, which is 8 steps of 50,
        // so the result is 400.
        return (crossings * rate / (2.0 * s.limit()) / 50).roundToInt() * 50
    }

    @Test
    fun connectReachesActiveAndADropIsReported() {
        val (g, sdk) = connected()
        // The state is updated asynchronously after connect returns, so it is polled.
        waitUntil { sdk.connection.state.value is GlassesState.Active }
        // The casts fail the test if the state is not Active with a Connected device.
        val device = ((sdk.connection.state.value as GlassesState.Active).state as ActiveState.Connected).device
        assertEquals("brilliant" to "brilliant_frame", device.vendor to device.modelId)
        assertTrue(g.isConnected)
        // Powering the glasses off must be reported as a drop by the device, not as any other
        // disconnect cause.
        g.powerOff()
        waitUntil { sdk.connection.state.value == GlassesState.Disconnected(DisconnectCause.DeviceDroppedConnection) }
    }

    @Test
    fun photoIsTheGlassesJpeg() {
        val (g, sdk) = connected()
        val photo = (mainLooperRun { sdk.camera.capturePhoto(PhotoConfig(Resolution.LOW)) } as ZennelorResult.Ok).value
        val side = BrilliantGlassesStandIn.photoSide(1)
        assertEquals(side to side, photo.width to photo.height)
        // The photo is delivered as a file URI, and the !! fails the test if there is none.
        val bytes = File(URI(photo.uri!!)).readBytes()
        // Bytes are masked with 0xFF because Kotlin bytes are signed; the first two must form
        // 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF))
        assertEquals(1, g.photosTaken)
    }

    @Test
    fun displayFocusMovesAndClickReachesHandler() {
        val (g, sdk) = connected()
        val picked = CopyOnWriteArrayList<String>()
        mainLooperRun {
            sdk.display.show {
                column {
                    button("Yes", id = "yes") { picked += "yes" }
                    button("No", id = "no") { picked += "no" }
                }
            }
        }
        // textsOn filters the shown texts by this colour, which the test treats as the colour of
        // the focused button.
        val focus = 0xFFD000
        // Focus starts on the first button.
        waitUntil { g.shown?.textsOn(focus) == listOf("Yes") }
        g.focus(next = true)
        waitUntil { g.shown?.textsOn(focus) == listOf("No") }
        // click(1) is seen to move focus back to Yes without running a handler, while click(2)
        // runs the focused button's handler.
        g.click(1)
        waitUntil { g.shown?.textsOn(focus) == listOf("Yes") }
        g.click(2)
        waitUntil { picked == listOf("yes") }
        // From Yes, stepping backwards lands on No, so focus wraps around; the tap then picks No.
        g.focus(next = false)
        g.tap()
        waitUntil { picked == listOf("yes", "no") }
    }

    @Test
    fun micChunksCarryTheGlassesTone() {
        val (g, sdk) = connected()
        // take(3) cancels collection after three chunks, which lets the mic stop.
        val chunks = mainLooperRun { sdk.audio.audioChunks(AudioChunkConfig(sampleRate = 8000)).take(3).toList() }
        for (c in chunks) {
            assertEquals(8000, c.sampleRate)
            assertEquals(BrilliantGlassesStandIn.toneHz(8), pitch(c.data, 8000))
        }
        // The mic must be off before the sharing case, so that the 16 kHz collector is the one
        // that opens it.
        waitUntil { g.micRateKhz == null }
        // A later collector shares the mic at the first one's rate, and its chunks say which.
        val shared = mainLooperRun {
            // The first collector holds the mic at 16 kHz until it is cancelled after the second
            // one's chunk.
            val first = launch { sdk.audio.audioChunks(AudioChunkConfig(sampleRate = 16000)).collect {} }
            // Polls until the glasses report the 16 kHz rate before the 8000 Hz request is made.
            while (g.micRateKhz != 16) delay(5)
            sdk.audio.audioChunks(AudioChunkConfig(sampleRate = 8000)).first().also { first.cancel() }
        }
        // The chunk reports the rate actually in use, not the 8000 that was asked for.
        assertEquals(16000, shared.sampleRate)
        assertEquals(BrilliantGlassesStandIn.toneHz(16), pitch(shared.data, 16000))
    }

    @Test
    fun transcriptionsComeFromThePlatformRecognizerFedGlassesAudio() {
        // A service answering RecognitionService's interface lets a platform recognizer be
        // resolved in Robolectric.
        val service = ComponentName(app, "com.example.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val (_, sdk) = connected()
        // The collection runs on Default so that the test thread stays free to drive the shadow
        // recognizer; first() completes on the first transcript.
        val heard = CoroutineScope(Dispatchers.Default).async { sdk.audio.transcriptions().first() }
        // Waits until the SDK has started the recognizer with an intent.
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        // The recognizer hears what the pipe carries: the glasses' tone.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        @Suppress("DEPRECATION")
        val source = recognizer.lastRecognizerIntent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
        // 3200 bytes are 1600 PCM16 samples, or 0.1 s at 16000 Hz.
        val pcm = ByteArray(3200)
        // Left open: closing a descriptor reflects into java.io, which Java 17 refuses here.
        // Robolectric's pipe is a file: -1 means nothing written yet, not the end.
        val input = ParcelFileDescriptor.AutoCloseInputStream(source)
        var n = 0
        // Reads at offset n until the buffer is full.
        waitUntil { n += input.read(pcm, n, pcm.size - n).coerceAtLeast(0); n == pcm.size }
        // The result text carries the measured pitch, so the assertion below holds only if the
        // pipe carries a 400 Hz tone at 16 kHz.
        val words = arrayListOf("a tone of ${pitch(pcm, 16000)} hertz")
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, words) })
        waitUntil { heard.isCompleted }
        // The recognizer's result must come through as a Final transcript with the fields shown
        // here.
        assertEquals(Transcript.Final("a tone of 400 hertz", 0.0, null, null), heard.getCompleted())
    }

    @Test
    fun haloSpeaksOutgoingAudio() {
        val (g, sdk) = connected("Halo 21")
        // Each byte is index·7, so any loss or reordering of the bytes shows up in the comparison.
        val pcm = ByteArray(4000) { (it * 7).toByte() }
        assertEquals(ZennelorResult.Ok(Unit), mainLooperRun { sdk.audio.sendAudio(pcm, 16000) })
        // Waits until every byte has reached the speaker, then compares them byte for byte.
        waitUntil { g.speakerPcm().size == pcm.size }
        assertArrayEquals(pcm, g.speakerPcm())
    }

    @Test
    fun videoAndSpeechGiveTheBrilliantErrors() {
        val (_, sdk) = connected()
        val video = mainLooperRun { sdk.camera.captureVideo() }
        // Video capture must fail with this platform code rather than return a result.
        assertEquals("brilliant_no_video", ((video as ZennelorResult.Err).error as CaptureError.PlatformError).code)
        val speech = mainLooperRun { sdk.audio.speak("hello") }
        assertEquals("brilliant_tts_not_wired", ((speech as ZennelorResult.Err).error as AudioError.PlatformError).code)
    }
}
