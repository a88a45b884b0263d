/*
 * Logs each non-null playback error and emits a video-error event tagged with the URL; the call
 * stays suspended for as long as the error flow is collected.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.DisplayRuntimeEvents
import com.meta.wearable.dat.display.views.VideoPlayer
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun MetaHardwareBridge.collectVideoErrors(player: VideoPlayer, videoUrl: String) {
    player.errors.filterNotNull().collect { err ->
        Log.w("GlassesDisplay", "Root video playback error: $err")
        eventLogger?.emit(DisplayRuntimeEvents.videoError(videoUrl, err.toString()))
    }
}
