package com.zennelor.glasses.htc

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.media.MediaFormat
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator
import com.zennelor.glasses.core.AudioRecordConfig
import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.Photo
import com.zennelor.glasses.core.GlassesDeviceType
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.VideoConfig
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.VideoFrameFormat
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.mainLooperRun
import com.zennelor.glasses.core.waitUntil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** The SDK as a debuggable app creates it with the HTC simulator (the VIVE Glass stand-in), one test a job. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageMediaCodec::class])
class HtcEagleGlassesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var g: ZennelorGlasses

    @Before
    fun create() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric's default fake codec has too small an input buffer for a video frame. The
        // H.264 "decoder" gives a grey 1512x2016 I420 picture a slice, the AAC one 1024 silent
        // mono 16-bit samples an access unit.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, PICTURE.size) { _, o -> o.put(PICTURE) })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1 shl 12, 1 shl 12) { _, o -> o.put(ByteArray(2048)) })
        // HtcStartup registered the HTC factory when the app started.
        ZennelorHtc.setAdapterMode(HtcAdapterMode.SIMULATOR)
        g = ZennelorGlasses.create(ZennelorConfig(appId = "com.example.app", applicationContext = app))
        val r = mainLooperRun { g.connection.connect() }
        assertTrue(r.toString(), r is ZennelorResult.Ok)
        waitUntil { g.connection.state.value is GlassesState.Active }
    }

    @After
    fun shutdown() {
        mainLooperRun { g.shutdown() }
        ShadowMediaCodec.clearCodecs()
        ZennelorHtc.setAdapterMode(HtcAdapterMode.AUTO)
    }

    private fun <S, F> ZennelorResult<S, F>.ok(): S = (this as? ZennelorResult.Ok)?.value
        ?: throw AssertionError("expected Ok, got $this")

    /** The wearer allows camera and microphone on the glasses, asked from an activity. */
    private fun allow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HtcGlassesPermissions.request(activity, HtcGlassesPermissions.Kind.CAMERA)
        HtcGlassesPermissions.request(activity, HtcGlassesPermissions.Kind.MICROPHONE)
        waitUntil { HtcGlassesPermissions.isGranted(HtcGlassesPermissions.Kind.CAMERA) && HtcGlassesPermissions.isGranted(HtcGlassesPermissions.Kind.MICROPHONE) }
    }

    @Test
    fun connectReachesActiveOnTheSimulator() {
        assertEquals(TransportChosen.HTC_EAGLE, g.transportChosen)
        assertEquals(GlassesDeviceType.VIVE_EAGLE, g.device.type)
        assertTrue(HtcEagleTransport.activeClient() is ViveGlassSimulator)
    }

    @Test
    fun aReleaseBuildIsNotOfferedTheSimulator() {
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val release = ZennelorGlasses.create(ZennelorConfig(appId = "com.example.app", applicationContext = app))
        assertTrue(release.transportChosen.toString(), release.transportChosen != TransportChosen.HTC_EAGLE)
        mainLooperRun { release.shutdown() }
    }

    @Test
    fun captureWaitsForTheGlassesPermissionThenGivesTheStill() {
        val refused = mainLooperRun { g.camera.capturePhoto() }
        assertTrue(refused.toString(), refused is ZennelorResult.Err && refused.error is CaptureError.PermissionDenied)
        allow()
        // The glasses report the grant on their own thread; the bridge's cached denial holds until then.
        var result: ZennelorResult<Photo, CaptureError>? = null
        waitUntil { mainLooperRun { g.camera.capturePhoto() }.also { result = it } is ZennelorResult.Ok }
        val photo = result!!.ok()
        val bytes = File(photo.uri!!).readBytes()
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
    }

    /** The muxed file holds the stream's samples (ShadowMediaMuxer writes them bare, without MP4 boxes). */
    @Test
    fun videoIsMuxedFromTheH264AndAacStream() {
        allow()
        val clip = mainLooperRun(30_000) { g.camera.captureVideo(VideoConfig(maxDurationSeconds = 1)) }.ok()
        assertTrue(clip.toString(), clip.durationMs in 500..1500)
        assertTrue(File(clip.uri!!).length() > 0)
    }

    @Test
    fun aRecordingIsAWavWithWhatTheWearerSaid() {
        allow()
        val sim = ViveGlassSimulator.instance()
        val rec = CoroutineScope(Dispatchers.Default).async { g.audio.recordDiscrete(AudioRecordConfig(maxDurationSeconds = 1)) }
        Thread.sleep(300)
        sim.wearerSays("note to self")
        val recording = mainLooperRun { rec.await() }.ok()
        assertEquals("note to self", recording.transcript)
        val wav = File(recording.rawAudioUri!!).readBytes()
        assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        assertTrue(recording.toString(), recording.audioDurationMs in 800..1200)
    }

    @Test
    fun theGlassesTranscribeWhatTheWearerSays() {
        allow()
        val heard = CoroutineScope(Dispatchers.Default).async { g.audio.transcriptions().first() }
        waitUntil { ViveGlassSimulator.instance().also { it.wearerSays("turn on the lights") }.let { heard.isCompleted } }
        assertEquals("turn on the lights", (mainLooperRun { heard.await() } as com.zennelor.glasses.core.Transcript.Final).text)
    }

    @Test
    fun theGlassesSpeak() {
        mainLooperRun { g.audio.speak("hello there") }.ok()
    }

    @Test
    fun micChunksAreDecodedPcm() {
        allow()
        val chunks = mainLooperRun { g.audio.audioChunks().take(3).toList() }
        assertTrue(chunks.all { it.sampleRate == 16_000 && it.data.size == 2048 })
    }

    @Test
    fun framesAreDecodedFromTheH264Stream() {
        allow()
        val frames = mainLooperRun { g.camera.videoFrames(VideoFrameConfig(format = VideoFrameFormat.RAW_YUV)).take(2).toList() }
        assertTrue(frames.all { it.width == 1512 && it.height == 2016 && it.data.contentEquals(PICTURE) })
        assertTrue(frames[1].timestampUs > frames[0].timestampUs)
    }

    private companion object {
        val PICTURE = ByteArray(1512 * 2016 * 3 / 2) { 0x80.toByte() }
    }
}
