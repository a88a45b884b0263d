/*
 * Relays each device session error to Android's log and, as a WARN RuntimeEvent, to the bridge's
 * event logger; observe suspends for as long as it collects.
 */
package com.zennelor.glasses.meta

import android.util.Log
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.RuntimeEvent
import com.meta.wearable.dat.core.session.DeviceSession

internal class DeviceSessionErrorObserver(
    private val session: DeviceSession,
    private val bridge: MetaHardwareBridge,
) {
    suspend fun observe() = session.errors.collect {
        Log.w("Zennelor", "device session ERROR: $it")
        bridge.eventLogger?.emit(RuntimeEvent.Log(LogLevel.WARN, "device session error: $it"))
    }
}
