/*
 * Arms the camera stream with the configured resolution and frame rate, then reports to core once:
 * null on success, or open_stream_failed when arming throws or yields null.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.BridgeError
import com.zennelor.glasses.core.OpenStreamConfig

internal suspend fun MetaHardwareBridge.openStream(config: OpenStreamConfig, requestId: String) {
    try {
        ensureStreamArmed(config.resolution, config.frameRate)
            ?: throw IllegalStateException("addStream returned no stream")
        core?.onStreamOpened(requestId, null)
    } catch (t: Throwable) {
        core?.onStreamOpened(
            requestId,
            BridgeError(code = "open_stream_failed", message = t.message ?: "stream open failed"),
        )
    }
}
