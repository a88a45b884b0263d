/*
 * Tests SystemAudioBridge, which serves recording, chunked audio, speech and output-route changes
 * from the phone's own audio stack and reports results through callbacks on an attached core.
 * FakeCore records those callbacks so each test can await or inspect them, while Robolectric
 * shadows play the mic, the audio manager and the speech engine. Each test attaches a core before
 * driving the bridge and tears the bridge down at the end.
 */
package com.zennelor.glasses.core

import android.Manifest
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SystemAudioBridgeTest {

    /**
     * Captures the three audio callbacks: a recording goes into a deferred because each core
     * expects one, while speech and route reports go into thread-safe lists because callbacks may
     * arrive off the test thread.
     */
    private class FakeCore : RealMetaCore(NoPointer) {
        val recorded = CompletableDeferred<Pair<AudioRecording?, BridgeError?>>()
        val spoken = CopyOnWriteArrayList<Pair<String, BridgeError?>>()
        val routes = CopyOnWriteArrayList<Pair<AudioRoute, AudioRouteChangeReason>>()

        override fun onAudioRecorded(requestId: String, recording: AudioRecording?, error: BridgeError?) {
            recorded.complete(recording to error)
        }

        override fun onSpeakCompleted(requestId: String, error: BridgeError?) {
            spoken.add(requestId to error)
        }

        override fun onAudioRouteChanged(newRoute: AudioRoute, reason: AudioRouteChangeReason) {
            routes.add(newRoute to reason)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds or two seconds pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 2_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun micGrantGatesRecordingAndARecordingStopsOnSilenceAsWav() = runBlocking {
        val denied = FakeCore()
        val bridge = SystemAudioBridge(app, null).apply { attachCore(denied) }
        assertFalse(bridge.hasMicPermission())
        // Without the mic grant the request is answered through onAudioRecorded with an error
        // code, not by an exception.
        bridge.recordAudio("r0", AudioRecordConfigWire(5, null, AudioQuality.STANDARD))
        assertEquals("mic_permission_denied", denied.recorded.await().second?.code)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val core = FakeCore()
        // A new core is attached so the await below sees only the second recording; the first
        // core's deferred is already complete.
        bridge.attachCore(core)
        bridge.recordAudio("r1", AudioRecordConfigWire(5, 0.2, AudioQuality.STANDARD))
        val (recording, error) = core.recorded.await()
        assertNull(error)
        // The shadow mic hears silence, so the 0.2 s silence timeout ends the recording.
        assertEquals(200L, recording!!.audioDurationMs)
        assertEquals("", recording.transcript)
        val wav = File(recording.rawAudioUri!!)
        // 0.2 s at 16 kHz and 2 bytes a sample is 6,400 bytes of PCM; with the 44-byte WAV header
        // the file is 6,444 bytes.
        assertEquals(44L + 16_000 * 2 / 5, wav.length())
        assertEquals("RIFF", String(wav.readBytes(), 0, 4, Charsets.US_ASCII))

        // Each 20 ms chunk at 16 kHz holds 320 samples, which is 640 bytes of 16-bit audio, and
        // the timestamps start at 0 and advance by the chunk length.
        val chunks = bridge.audioChunksFlow(AudioChunkConfig(chunkMillis = 20, sampleRate = 16_000)).take(3).toList()
        assertEquals(listOf(0L, 20L, 40L), chunks.map { it.timestampMs })
        assertTrue(chunks.all { it.data.size == 640 && it.sampleRate == 16_000 })
        bridge.teardown()
    }

    @Test
    fun routeObserverReportsEachChangeOfOutputRoute() {
        val core = FakeCore()
        val bridge = SystemAudioBridge(app, null).apply { attachCore(core) }
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val bt = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // Starting the observer reports the current route; each later add or removal of an output
        // device reports the route then in effect, with NEW_DEVICE_AVAILABLE for adds and
        // OLD_DEVICE_UNAVAILABLE for removals.
        bridge.startRouteObserver()
        shadowOf(am).addOutputDevice(wired, true)
        shadowOf(am).addOutputDevice(bt, true)
        shadowOf(am).removeOutputDevice(bt, true)
        shadowOf(am).removeOutputDevice(wired, true)
        idleUntil { core.routes.size >= 5 }
        assertEquals(
            listOf(
                // The route at start comes first.
                AudioRoute.PHONE_SPEAKER to AudioRouteChangeReason.NEW_DEVICE_AVAILABLE,
                AudioRoute.WIRED_EARBUDS to AudioRouteChangeReason.NEW_DEVICE_AVAILABLE,
                AudioRoute.BLUETOOTH_EARBUDS to AudioRouteChangeReason.NEW_DEVICE_AVAILABLE,
                AudioRoute.WIRED_EARBUDS to AudioRouteChangeReason.OLD_DEVICE_UNAVAILABLE,
                AudioRoute.PHONE_SPEAKER to AudioRouteChangeReason.OLD_DEVICE_UNAVAILABLE,
            ),
            core.routes.toList(),
        )
        // After stopping, a further device change must add no report, so the count stays at five.
        bridge.stopRouteObserver()
        shadowOf(am).addOutputDevice(bt, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, core.routes.size)
        bridge.teardown()
    }

    @Test
    fun speakRepliesWhenQueuedOrWhenTheUtteranceEndsAndCancelRepliesToWaiters() {
        val core = FakeCore()
        val bridge = SystemAudioBridge(app, null).apply { attachCore(core) }
        // With the last flag false, the reply comes as soon as the engine takes the text, here
        // right after initialisation, without waiting for the utterance to end.
        bridge.speak("s1", "hello", SpeakConfigWire(null, 1.0, 1.0, 1.0, false))
        // The shadow engine never binds a service: the test answers its initialisation.
        idleUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idleUntil { core.spoken.size >= 1 }
        assertEquals(listOf("s1" to null), core.spoken.toList())

        // With the flag true, each reply waits for the engine's onDone with that utterance id, so
        // after three texts have been spoken only s1 has replied.
        bridge.speak("s2", "wait for me", SpeakConfigWire(null, 1.2, 1.0, 0.5, true))
        bridge.speak("s3", "and me", SpeakConfigWire(null, 1.0, 1.0, 1.0, true))
        idleUntil { tts.spokenTextList.size >= 3 }
        assertEquals(listOf("hello", "wait for me", "and me"), tts.spokenTextList)
        assertEquals(1, core.spoken.size)
        // Finishing s2 answers it, and cancelSpeak then answers the still-waiting s3 with
        // speak_cancelled; the looper is not turned before the assertion, so both replies arrive
        // synchronously.
        tts.utteranceProgressListener.onDone("s2")
        bridge.cancelSpeak()
        assertEquals(
            listOf("s1" to null, "s2" to null, "s3" to BridgeError("speak_cancelled", "speech was cancelled before it finished")),
            core.spoken.toList(),
        )
        bridge.teardown()
    }
}
