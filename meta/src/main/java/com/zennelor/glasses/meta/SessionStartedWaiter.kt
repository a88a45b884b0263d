package com.zennelor.glasses.meta

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import kotlinx.coroutines.flow.first

/**
 * Suspends until the supplied [DeviceSession] reaches
 * [DeviceSessionState.STARTED], returning the observed state.
 */
internal suspend fun awaitSessionStarted(session: DeviceSession): DeviceSessionState =
    session.state.first { it == DeviceSessionState.STARTED }
