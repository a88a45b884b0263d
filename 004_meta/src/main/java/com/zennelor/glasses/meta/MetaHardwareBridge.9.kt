/*
 * Turns Android system signals (thermal status, phone call state, process lifecycle, posted
 * notifications and audio route changes) into calls on an EventSink, and holds the media and
 * display helpers that go with them. Each callback launches its event on a supervisor-backed
 * scope, so one failed delivery leaves the other channels running. The wire methods register the
 * platform listeners and keep their handles in the receiver, observer and job fields. The helpers
 * encode camera output as JPEG, copy HEIC buffers, write bytes to the cache directory and put a
 * rendered layout into a shared reference.
 */
package com.zennelor.glasses.meta

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.zennelor.glasses.core.AppLifecycleState
import com.zennelor.glasses.core.CallState
import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.HardwareBridge
import com.zennelor.glasses.core.SystemAudioBridge
import com.zennelor.glasses.core.ThermalSeverity
import com.zennelor.glasses.core.notifications.ZennelorNotificationListenerService
import com.meta.wearable.dat.display.views.ContentScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MetaHardwareBridge(
    private val applicationContext: Context,
    private val systemAudio: SystemAudioBridge,
) : HardwareBridge {

    private val events = EventSink()

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope, and the
     * handler logs any uncaught failure.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, e ->
            Log.w("Zennelor", "coroutine failed: ${e.message}")
        })

    // Ambient system channels: call state, app lifecycle, notifications and thermal status.
    private var phoneStateReceiver: BroadcastReceiver? = null
    private var lifecycleObserver: LifecycleEventObserver? = null
    /**
     * Starts as FOREGROUND and is replaced only when wireLifecycle's posted block reads the
     * process's current state.
     */
    private var lastLifecycleEmitted: AppLifecycleState = AppLifecycleState.FOREGROUND
    private var notificationCollectorJob: Job? = null
    private var thermalListenerInstalled = false

    suspend fun flushOutgoingAudio() { systemAudio.flushOutgoingAudio() }

    private fun wireThermal() {
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.addThermalStatusListener { status ->
            val severity = mapThermalStatus(status) ?: return@addThermalStatusListener
            scope.launch { events.thermalSeverityUpdate(severity) }
        }
        // True only when a PowerManager was found and the listener was added.
        thermalListenerInstalled = pm != null
    }

    private fun wireHeadset() {
        systemAudio.startRouteObserver()
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun wirePhoneState() {
        val ctx = applicationContext
        phoneStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A broadcast without the state extra is ignored.
                val state = intent?.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
                // Any other value, such as EXTRA_STATE_IDLE, maps to IDLE.
                val mapped = when (state) {
                    TelephonyManager.EXTRA_STATE_RINGING -> CallState.RINGING
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> CallState.OFFHOOK
                    else -> CallState.IDLE
                }
                scope.launch { events.callStateUpdate(mapped) }
            }
        }
        val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        // From API 33, registerReceiver takes an explicit export flag. Older versions use the
        // two-argument form, which is why the lint check is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(phoneStateReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(phoneStateReceiver, filter)
        }
    }

    private fun wireLifecycle() {
        // ProcessLifecycleOwner's lifecycle is read and observed on the main thread, so the work
        // is posted there whatever thread calls this.
        Handler(Looper.getMainLooper()).post {
            val state = ProcessLifecycleOwner.get().lifecycle.currentState
            // STARTED or RESUMED counts as foreground, and CREATED (stopped) counts as background.
            // INITIALIZED and DESTROYED both map to DESTROYED.
            lastLifecycleEmitted = when (state) {
                Lifecycle.State.RESUMED, Lifecycle.State.STARTED -> AppLifecycleState.FOREGROUND
                Lifecycle.State.CREATED -> AppLifecycleState.BACKGROUND
                else -> AppLifecycleState.DESTROYED
            }
            val observer = LifecycleEventObserver { _, event ->
                val next = when (event) {
                    Lifecycle.Event.ON_START -> AppLifecycleState.FOREGROUND
                    Lifecycle.Event.ON_STOP -> AppLifecycleState.BACKGROUND
                    Lifecycle.Event.ON_DESTROY -> AppLifecycleState.DESTROYED
                    else -> return@LifecycleEventObserver
                }
                scope.launch { events.lifecycleUpdate(next) }
            }
            lifecycleObserver = observer
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    private fun wireNotifications() {
        notificationCollectorJob = scope.launch {
            // Collects until notificationCollectorJob is cancelled, sending each item on
            // unchanged.
            ZennelorNotificationListenerService.notificationsFlow.collect { d -> events.notificationReceived(d) }
        }
    }

    // ---- Helpers ----

    private fun mapThermalStatus(status: Int): ThermalSeverity? = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> null
        PowerManager.THERMAL_STATUS_LIGHT -> ThermalSeverity.LIGHT
        PowerManager.THERMAL_STATUS_MODERATE -> ThermalSeverity.MODERATE
        PowerManager.THERMAL_STATUS_SEVERE -> ThermalSeverity.SEVERE
        else -> ThermalSeverity.CRITICAL
    }

    /** Encode a bitmap to JPEG at quality 85. */
    private fun bitmapToJpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()

    /**
     * Encode an I420 [ByteArray] to JPEG bytes.
     * Android's YuvImage only encodes NV21, so we de-interleave planar I420 → semi-planar NV21 (interleave V,U)
     * then compress. Returns null on a malformed buffer or when encoding fails.
     */
    private fun yuv420ToJpeg(i420: ByteArray, width: Int, height: Int, quality: Int = 80): ByteArray? {
        if (width <= 0 || height <= 0) return null
        // For 640x480, ySize is 307200 and chromaSize is 76800, so the buffer needs at least
        // 460800 bytes. Odd sizes round chromaSize down by integer division.
        val ySize = width * height
        val chromaSize = ySize / 4
        if (i420.size < ySize + chromaSize * 2) return null
        return runCatching {
            val nv21 = ByteArray(ySize + chromaSize * 2)
            System.arraycopy(i420, 0, nv21, 0, ySize) // Y plane unchanged
            var o = ySize
            val uStart = ySize
            val vStart = ySize + chromaSize
            // NV21 stores chroma as V,U pairs after the Y plane, so byte i of each plane is
            // written V first, then U.
            for (i in 0 until chromaSize) {
                nv21[o++] = i420[vStart + i] // V
                nv21[o++] = i420[uStart + i] // U
            }
            // A null strides argument tells YuvImage the rows are tightly packed with no padding.
            val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            ByteArrayOutputStream().also {
                yuv.compressToJpeg(Rect(0, 0, width, height), quality, it)
            }.toByteArray()
        }.also { r ->
            r.exceptionOrNull()?.let { Log.w("Zennelor", "video_frames: jpeg encode failed: ${it.message}") }
        }.getOrNull()
    }

    /** Copy the remaining bytes of a HEIC [ByteBuffer] into a [ByteArray] without moving its position. */
    private fun heicToBytes(buf: ByteBuffer): ByteArray {
        val out = ByteArray(buf.remaining())
        // duplicate() shares the contents but has its own position, so reading it leaves the
        // caller's buffer position and remaining count unchanged.
        buf.duplicate().get(out)
        return out
    }

    /** Write bytes to the app cache and return a file URI string. */
    private fun writeTempFile(bytes: ByteArray, ext: String): String {
        // The random UUID keeps concurrent writes from sharing a name. Files in cacheDir can be
        // removed by the system.
        val file = File(applicationContext.cacheDir, "mwdat-${UUID.randomUUID()}.$ext")
        file.writeBytes(bytes)
        return file.toURI().toString()
    }

    /** Render the layout root into the display content and keep the resulting player. */
    private fun showDisplayContent(
        player: Ref.ObjectRef<Any?>,
        root: DisplayNode,
        onSelect: (Any?) -> Unit,
        sendContent: ContentScope,
    ) {
        // The result is stored in the shared reference so the caller holding player can read it
        // after this returns.
        player.element = renderRoot(sendContent, root, onSelect)
    }

}
