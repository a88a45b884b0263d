/*
 * Relays a camera session's lifecycle to the core layer: each emitted state is mapped one-to-one
 * to the core enum, logged, and passed to the bridge's current core.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamState
import com.zennelor.glasses.core.StreamState as CoreStreamState

/**
 * Collects the session's lifecycle state, maps each value to the core stream state,
 * logs it and forwards it to the bridge's core, if one is attached.
 */
internal suspend fun observeStreamSession(session: Stream, bridge: MetaHardwareBridge) {
    // Suspends until the state flow completes or the calling coroutine is cancelled.
    session.state.collect { metaState ->
        val mapped =
            when (metaState) {
                StreamState.STARTING -> CoreStreamState.STARTING
                StreamState.STARTED -> CoreStreamState.STARTED
                StreamState.STREAMING -> CoreStreamState.STREAMING
                StreamState.STOPPING -> CoreStreamState.STOPPING
                StreamState.STOPPED -> CoreStreamState.STOPPED
                StreamState.CLOSED -> CoreStreamState.CLOSED
                StreamState.PAUSED -> CoreStreamState.PAUSED
            }
        Log.i("Zennelor", "stream: $mapped")
        // With no core attached, the state is dropped rather than queued, so a core attached later
        // sees only the states that follow.
        bridge.core?.onStreamStateChanged(mapped)
    }
}
