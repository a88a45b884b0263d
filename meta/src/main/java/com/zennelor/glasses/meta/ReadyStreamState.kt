/*
 * Suspends until the session reports streaming or a state the bridge treats as terminal, and
 * returns that state.
 */
package com.zennelor.glasses.meta

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.first

/**
 * If the flow completes before a matching state arrives, first throws NoSuchElementException.
 */
internal suspend fun awaitReadyStreamState(session: Stream, bridge: MetaHardwareBridge): StreamState =
    session.state.first { metaState ->
        metaState == StreamState.STREAMING || bridge.isTerminalStreamState(metaState)
    }
