package com.zennelor.glasses.meta

import com.meta.wearable.dat.camera.types.StreamState

/**
 * Predicate for "video stream is live".
 */
internal fun StreamState.isStreamStreaming(): Boolean = this == StreamState.STREAMING
