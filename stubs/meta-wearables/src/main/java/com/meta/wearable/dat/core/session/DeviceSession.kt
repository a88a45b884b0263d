// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.core.session

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.WearablesError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

enum class DeviceSessionState { IDLE, STARTING, STARTED, PAUSED, STOPPING, STOPPED }

/** A session with one device; streams and the display hang off it. */
class DeviceSession internal constructor(val deviceId: DeviceIdentifier) {
    private val _state = MutableStateFlow(DeviceSessionState.IDLE)
    private val _errors = MutableSharedFlow<WearablesError>(extraBufferCapacity = 16)
    val state: StateFlow<DeviceSessionState> = _state.asStateFlow()
    val errors: Flow<WearablesError> = _errors.asSharedFlow()

    /** Stream and display attached by `addStream` / `addDisplay`; closed when the session stops. */
    internal val attachments = mutableMapOf<String, AutoCloseable>()

    internal val device: Device? get() = Wearables.devicesMetadata[deviceId]?.value

    /** Starts the session; throws when the device is not connected. */
    fun start() {
        if (_state.value == DeviceSessionState.STARTED || _state.value == DeviceSessionState.STARTING) return
        if (device?.linkState != LinkState.CONNECTED) {
            _errors.tryEmit(WearablesError("device_unreachable", "${deviceId.identifier} is not connected"))
            throw IllegalStateException("no eligible device connected (${deviceId.identifier})")
        }
        _state.value = DeviceSessionState.STARTING
        _state.value = DeviceSessionState.STARTED
    }

    fun stop() {
        if (_state.value == DeviceSessionState.STOPPED) return
        _state.value = DeviceSessionState.STOPPING
        synchronized(attachments) { attachments.values.toList().also { attachments.clear() } }.forEach { it.close() }
        _state.value = DeviceSessionState.STOPPED
    }

    /** True while the session is up and its device connected. */
    internal fun isLive(): Boolean = _state.value == DeviceSessionState.STARTED && device?.linkState == LinkState.CONNECTED
}
