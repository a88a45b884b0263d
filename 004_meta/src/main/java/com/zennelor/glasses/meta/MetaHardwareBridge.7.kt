/*
 * Drives the glasses' lens display through a device session. showDisplay first gets a live Display
 * from ensureDisplayStarted, then retires any earlier video and sends the new content. If that
 * content yields a video player, the player becomes active and a launched job watches its errors.
 * clearDisplay tears the same state down in reverse. deviceSession, display and activeVideoPlayer
 * are shared between these calls and the watcher, so each read or swap of them happens under
 * stateMutex.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.HardwareBridge
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.display.Display
import com.meta.wearable.dat.display.addDisplay
import com.meta.wearable.dat.display.removeDisplay
import com.meta.wearable.dat.display.types.DisplayConfiguration
import com.meta.wearable.dat.display.types.DisplayState
import com.meta.wearable.dat.display.views.VideoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MetaHardwareBridge : HardwareBridge {

    /**
     * This must be assigned before showDisplay reaches content with a video, or the launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private val stateMutex = Mutex()   // guards deviceSession/display/activeVideoPlayer
    private var deviceSession: DeviceSession? = null
    private var display: Display? = null
    private var activeVideoPlayer: VideoPlayer? = null
    /**
     * Holds the error watcher for the current player, and stopActiveVideo cancels it.
     */
    private var videoErrorJob: Job? = null

    // ---- Display ----

    // Shows a rendered node on the lens. If the sent content produced a video player, it
    // becomes the active player, is started, and a watcher for its errors is launched.
    suspend fun showDisplay(root: DisplayNode, onSelect: (String) -> Unit, onBack: (() -> Unit)? = null) {
        val disp = ensureDisplayStarted() ?: return
        stopActiveVideo()   // retire any previous on-lens video
        // The content lambda fills this holder when the sent content creates a video player, and
        // it stays null otherwise.
        val player = Ref.ObjectRef<VideoPlayer?>()
        disp.sendContent {
            showDisplayLambda26(player, root, onSelect, this)
        }
        val p = player.element ?: return   // no video player in the content
        val videoUrl = (root as? DisplayNode.Video)?.url
        // The ownership is recorded under the lock, so the watcher and stopActiveVideo agree on
        // which player is current.
        stateMutex.withLock { activeVideoPlayer = p }
        try { p.play() } catch (_: Throwable) { /* ignored */ }
        videoErrorJob = scope.launch {
            // This suspends until the player emits its first error, and the predicate accepts any
            // value.
            val error = p.errors.first { true }
            // Retire the player only if it is still the active one.
            val owned = stateMutex.withLock {
                (activeVideoPlayer === p).also { if (it) activeVideoPlayer = null }
            }
            if (!owned) return@launch
            android.util.Log.w("MetaHardwareBridge", "video player error for $videoUrl: $error")
            try { p.close() } catch (_: Throwable) { /* best-effort cleanup */ }
        }
    }

    // Retires the active video player, forgets the display and removes it from the device
    // session. Failures while removing it are ignored.
    suspend fun clearDisplay() {
        stopActiveVideo()
        // The display is swapped to null under the lock, so a repeated call finds nothing and
        // returns before touching the session.
        val had = stateMutex.withLock { display.also { display = null } } ?: return
        try {
            val session = stateMutex.withLock { deviceSession }
            if (session != null) session.removeDisplay()
        } catch (_: Throwable) { /* best-effort teardown */ }
    }

    // Closes the active video player (if any) and cancels its error watchdog.
    private suspend fun stopActiveVideo() {
        val player = stateMutex.withLock { activeVideoPlayer.also { activeVideoPlayer = null } }
        videoErrorJob?.cancel()
        videoErrorJob = null
        if (player != null) {
            try { player.close() } catch (_: Throwable) { /* best-effort cleanup */ }
        }
    }

    // True if any known device reports that it is display capable; false on any failure.
    override fun isDisplayCapable(): Boolean =
        runCatching { Wearables.devices.value.any { Wearables.devicesMetadata[it]?.value?.isDisplayCapable() == true } }.getOrDefault(false)

    // (Re)starts the Display if it isn't alive, reusing a STARTED or STARTING one rather than
    // adding a second. The device session is ensured first; failures after that yield null.
    private suspend fun ensureDisplayStarted(): Display? {
        // Only the read is locked, and the state is checked after the lock is released.
        val existing = stateMutex.withLock { display }
        if (existing != null) {
            val s = existing.state.value
            // Reuse only if it's starting or started; otherwise add a new one.
            if (s == com.meta.wearable.dat.display.types.DisplayState.STARTED ||
                s == com.meta.wearable.dat.display.types.DisplayState.STARTING
            ) return existing
        }
        return try {
            val session = ensureDeviceSessionStarted() ?: return null
            val d = session.addDisplay(DisplayConfiguration()).getOrNull() ?: return null
            stateMutex.withLock { display = d }
            // This waits at most 2000 ms for STARTED but returns d even after a timeout, so a
            // later call reuses it while it is still STARTING.
            withTimeoutOrNull(2_000) { d.state.first { it == DisplayState.STARTED } }
            d
        } catch (t: Throwable) {
            null
        }
    }
}
