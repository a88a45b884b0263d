/*
 * Suspends until the stream's state flow reports STREAMING or STOPPED and returns that state,
 * skipping any earlier states.
 */
package com.zennelor.glasses.meta

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.first

internal suspend fun awaitStreamState(stream: Stream): StreamState =
    stream.state.first { it == StreamState.STREAMING || it == StreamState.STOPPED }
