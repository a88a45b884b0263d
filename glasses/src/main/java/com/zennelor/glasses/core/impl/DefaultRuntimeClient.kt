package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.RuntimeClient
import com.zennelor.glasses.core.RuntimeEvent
import kotlinx.coroutines.flow.Flow

/**
 * Default [RuntimeClient] facade — a thin wrapper around [EventLogger] that
 * exposes the public SDK surface.
 */
internal class DefaultRuntimeClient(private val eventLogger: EventLogger) : RuntimeClient {

    /**
     * The logger's own flow, passed through as is.
     */
    override val events: Flow<RuntimeEvent> = eventLogger.events

    /**
     * Delegates to the logger; this class keeps no state of its own.
     */
    override suspend fun snapshotEvents(): List<RuntimeEvent> = eventLogger.snapshot()
}
