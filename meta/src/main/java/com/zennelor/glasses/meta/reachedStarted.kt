/*
 * Returns true only for STARTED; every other session state yields false.
 */
package com.zennelor.glasses.meta

import com.meta.wearable.dat.core.session.DeviceSessionState

internal fun reachedStarted(state: DeviceSessionState): Boolean = when (state) {
    DeviceSessionState.STARTED -> true
    else -> false
}
