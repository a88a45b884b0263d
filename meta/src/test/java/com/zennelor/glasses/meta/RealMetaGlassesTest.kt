/*
 * Runs the SDK under Robolectric the way an app would against Meta display glasses. Before each
 * test, connect grants permissions, bonds a Bluetooth device named as Ray-Ban Display glasses,
 * creates ZennelorGlasses with the chosen transport, resumes an activity and waits for the Active
 * state, and after each test the current instance is shut down. Each test then exercises one job
 * through g: transport selection, the camera consent prompt, photos, video recording, raw frames,
 * the lens display, phone audio and hardware alerts. Suspending calls go through mainLooperRun,
 * waitUntil waits for effects that show up later, and ok() unwraps results.
 */
package com.zennelor.glasses.meta

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.views.ViewElement
import com.zennelor.glasses.core.AppLifecycleState
import com.zennelor.glasses.core.AudioRecordConfig
import com.zennelor.glasses.core.CallState
import com.zennelor.glasses.core.GlassesDeviceType
import com.zennelor.glasses.core.GlassesState
import com.zennelor.glasses.core.HardwareAlert
import com.zennelor.glasses.core.ThermalSeverity
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.TransportChosen
import com.zennelor.glasses.core.TransportEvent
import com.zennelor.glasses.core.PhotoConfig
import com.zennelor.glasses.core.VideoConfig
import com.zennelor.glasses.core.VideoFrameConfig
import com.zennelor.glasses.core.VideoFrameFormat
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.installSpeechRecognizer
import com.zennelor.glasses.core.mainLooperRun
import com.zennelor.glasses.core.notifications.ZennelorNotificationListenerService
import com.zennelor.glasses.core.waitUntil
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The SDK as an app creates it for Meta glasses (the wearables stand-in), one test a job. */
@RunWith(RobolectricTestRunner::class)
class RealMetaGlassesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by connect, so it is initialised for every test and replaced whenever connect runs
     * again.
     */
    private lateinit var g: ZennelorGlasses
    /**
     * The resumed activity, which the camera consent test inspects for the prompt it was asked to
     * start.
     */
    private lateinit var activity: ActivityController<Activity>

    /** Pairs display glasses with the phone, creates the SDK, resumes an activity and connects. */
    private fun connect(transport: TransportChoice) {
        // Bluetooth, camera and microphone permissions are granted before the SDK is created.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        )
        installSpeechRecognizer(app)
        val glasses = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(glasses).setName("Meta Ray-Ban Display")
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bonding this named device is what the Auto transport tests rely on to pick Meta.
        shadowOf(adapter).setBondedDevices(setOf(glasses))
        g = ZennelorGlasses.create(ZennelorConfig(appId = "com.example.app", applicationContext = app, transport = transport))
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        // connect is given an explicit limit of 60_000, unlike the calls that use mainLooperRun's
        // default.
        val r = mainLooperRun(60_000) { g.connection.connect() }
        assertTrue(r.toString(), r is ZennelorResult.Ok)
        // An Ok result alone is not enough here; the test also waits until the state has moved to
        // Active.
        waitUntil { g.connection.state.value is GlassesState.Active }
    }

    @Before
    fun create() = connect(TransportChoice.RealMeta)

    /**
     * Shuts down whichever instance g holds at the end, which is the second one in
     * autoPicksMetaWhenMetaGlassesAreBonded.
     */
    @After
    fun shutdown() {
        mainLooperRun { g.shutdown() }
    }

    /**
     * Anything other than Ok throws, including an Ok whose value is null, and the message shows
     * the actual result.
     */
    private fun <S, F> ZennelorResult<S, F>.ok(): S = (this as? ZennelorResult.Ok)?.value
        ?: throw AssertionError("expected Ok, got $this")

    /**
     * A returned uri may be a file: URI or a plain path, and both forms become a File.
     */
    private fun fileOf(uri: String) = if (uri.startsWith("file:")) File(URI(uri)) else File(uri)

    @Test
    fun connectReachesActiveOnThePairedDisplayGlasses() {
        assertEquals(TransportChosen.REAL_META, g.transportChosen)
        assertEquals(GlassesDeviceType.RAYBAN_DISPLAY, g.device.type)
        assertTrue(g.transport.isDisplayCapable)
    }

    @Test
    fun autoPicksMetaWhenMetaGlassesAreBonded() {
        // The instance from create is shut down first, so only one connected instance exists when
        // connect runs with Auto.
        mainLooperRun { g.shutdown() }
        // MetaStartup registered the Meta factory when the app started.
        connect(TransportChoice.Auto)
        assertEquals(TransportChosen.REAL_META, g.transportChosen)
    }

    @Test
    fun autoLeavesMetaAloneWithoutBondedGlasses() {
        // With no bonded devices, the instance below, created without naming a transport, must not
        // end up on REAL_META.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setBondedDevices(emptySet())
        val phone = ZennelorGlasses.create(ZennelorConfig(appId = "com.example.app", applicationContext = app))
        assertTrue(phone.transportChosen.toString(), phone.transportChosen != TransportChosen.REAL_META)
        mainLooperRun { phone.shutdown() }
    }

    @Test
    fun theCameraConsentIsAskedOverTheResumedActivity() {
        // The consent is treated as given once Wearables reports CAMERA as Granted, and only then
        // is the prompt inspected.
        waitUntil { Wearables.checkPermissionStatus(Permission.CAMERA).getOrNull() == PermissionStatus.Granted }
        val asked = shadowOf(activity.get()).nextStartedActivityForResult
        // The prompt must have been started for a result on the resumed activity, with 7403 as the
        // request code this test expects.
        assertEquals(7403, asked.requestCode)
        assertEquals(Permission.CAMERA.name, asked.intent.getStringExtra("permission"))
    }

    /** A photo is a JPEG: by default the stream's frame grabbed, or a dedicated still of the camera. */
    @Test
    fun photoIsAJpegOfTheFrameOrADedicatedStill() {
        // Both capture modes run in turn against the same connection, and each must give the same
        // result.
        for (dedicated in listOf(false, true)) {
            val photo = mainLooperRun { g.camera.capturePhoto(PhotoConfig(dedicatedCapture = dedicated)) }.ok()
            val bytes = fileOf(photo.uri!!).readBytes()
            // Bytes are masked with 0xFF because Kotlin bytes are signed, so 0xFF would otherwise
            // read as -1; FF D8 is the JPEG start-of-image marker.
            assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
            assertEquals("dedicated=$dedicated", 640 to 480, photo.width to photo.height)
        }
    }

    /** The recording encodes the stream's frames and the phone mic into an MP4 (encoders and muxer: stubs/android-media). */
    @Test
    fun videoIsRecordedFromTheStreamFrames() {
        // The phone mic hears silence in real time (Robolectric's AudioRecord answers every read at once).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeping sizeInBytes / 32 ms paces reads at 32 bytes per millisecond, so a 3200-byte
            // read takes 100 ms; the buffer is left unchanged and reported as fully read.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        // A one-second clip is requested with a limit of 30_000 on the call.
        val clip = mainLooperRun(30_000) { g.camera.captureVideo(VideoConfig(maxDurationSeconds = 1)) }.ok()
        assertEquals(640 to 480, clip.width to clip.height)
        assertTrue(clip.toString(), clip.durationMs > 0)
        // The recorded file must pass the same box walk that MetaStreamRulesTest checks.
        assertTrue(Mp4Structure.check(fileOf(clip.uri!!)).ok)
    }

    @Test
    fun rawFramesFlowFromTheStream() {
        // take(3) ends the flow after three frames, so toList returns.
        val frames = mainLooperRun { g.camera.videoFrames(VideoFrameConfig(format = VideoFrameFormat.RAW_YUV)).take(3).toList() }
        assertEquals(3, frames.size)
        // 320 × 240 × 3 / 2 = 115200 bytes, a full-size luma plane plus two quarter-size chroma
        // planes of a 4:2:0 frame.
        assertTrue(frames.all { it.data.size == 320 * 240 * 3 / 2 })
        // Timestamps must rise strictly from each frame to the next.
        assertTrue(frames.zipWithNext().all { (a, b) -> b.timestampUs > a.timestampUs })
    }

    @Test
    fun aDslTreeIsShownOnTheLensAndItsButtonAnswers() {
        var pressed = 0
        mainLooperRun { g.display.show { column { text("Hello"); button("OK") { pressed++ } } } }
        // Reflection reads the private bridge field of the transport and the display field of that
        // bridge, to see the elements actually sent to the lens.
        val bridge = RealMetaTransport::class.java.getDeclaredField("bridge").apply { isAccessible = true }.get(g.transport)
        val display = MetaHardwareBridge::class.java.getDeclaredField("display").apply { isAccessible = true }.get(bridge) as Display
        // Flattens the element tree depth first, each parent before its children, so nested text
        // and buttons can be searched.
        fun all(e: List<ViewElement>): List<ViewElement> = e.flatMap { listOf(it) + all(it.children) }
        val shown = all(display.content)
        assertTrue(shown.map { it.props }.toString(), shown.any { it.props.values.contains("Hello") })
        // single fails unless exactly one button was shown; calling its onClick stands in for a
        // press on the glasses.
        shown.single { it.kind == "button" }.onClick!!.invoke()
        // The test waits rather than asserting at once, so the press handler may run after the
        // click returns.
        waitUntil { pressed == 1 }
        mainLooperRun { g.display.clear() }
        // clear must leave the display with no content.
        assertTrue(display.content.isEmpty())
    }

    @Test
    fun speakAndRecordGoThroughThePhoneAudio() {
        // speak runs in the background because the test itself must first deliver SUCCESS to the
        // speech engine's init listener.
        CoroutineScope(Dispatchers.Default).launch { g.audio.speak("hello") }
        waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.contains("hello") }
        val rec = mainLooperRun { g.audio.recordDiscrete(AudioRecordConfig(maxDurationSeconds = 5, silenceTimeoutSeconds = 0.2)) }.ok()
        // 0.2 s × 1000 = 200 ms, so the recording length equals the silence timeout.
        assertEquals(200L, rec.audioDurationMs)
    }

    @Test
    fun phoneSignalsRaiseHardwareAlerts() {
        // A copy-on-write list lets the collector on Dispatchers.Default append while the test
        // thread reads.
        val alerts = CopyOnWriteArrayList<HardwareAlert>()
        val job = CoroutineScope(Dispatchers.Default).launch {
            g.transport.events.collect { if (it is TransportEvent.HardwareAlertEvent) alerts += it.alert }
        }
        // Gives the collector time to start before any signal fires.
        Thread.sleep(100)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // A ringing phone-state broadcast should produce an IncomingCall alert with state RINGING.
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING),
        )
        // Moving the process lifecycle to ON_START should produce an AppLifecycleChanged alert to
        // FOREGROUND.
        androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.let { it as androidx.lifecycle.LifecycleRegistry }
            .handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        // Posting a notification through the bound listener service should be forwarded with its
        // package, title and text.
        Robolectric.buildService(ZennelorNotificationListenerService::class.java).create().bind().get().onNotificationPosted(
            android.service.notification.StatusBarNotification(
                "com.chat", "com.chat", 1, null, 10_001, 0,
                android.app.Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Ann").setContentText("hi").build(),
                android.os.Process.myUserHandle(), null, 1,
            ),
            null,
        )
        // Four alerts are awaited, one for each of the thermal, call, lifecycle and notification
        // signals above.
        waitUntil { alerts.size >= 4 }
        // The collector is cancelled before the checks, so its scope does not outlive the test.
        job.cancel()
        assertTrue(alerts.toString(), HardwareAlert.ThermalWarning(ThermalSeverity.SEVERE) in alerts)
        assertTrue(alerts.toString(), alerts.any { it is HardwareAlert.IncomingCall && it.state == CallState.RINGING })
        assertTrue(alerts.toString(), alerts.any { it is HardwareAlert.AppLifecycleChanged && it.toState == AppLifecycleState.FOREGROUND })
        assertTrue(alerts.toString(), HardwareAlert.PhoneNotificationForwarded("com.chat", "Ann", "hi") in alerts)
    }
}
