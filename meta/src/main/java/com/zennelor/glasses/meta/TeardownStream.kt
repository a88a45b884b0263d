package com.zennelor.glasses.meta

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.first

/**
 * Suspends until the stream state is STOPPED or CLOSED.
 */
suspend fun Stream.awaitStoppedState(): com.meta.wearable.dat.camera.types.StreamState =
    state.first { it == StreamState.STOPPED || it == StreamState.CLOSED }
