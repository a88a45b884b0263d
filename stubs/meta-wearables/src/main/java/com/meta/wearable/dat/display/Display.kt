// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.display

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.WearablesError
import com.meta.wearable.dat.display.types.DisplayConfiguration
import com.meta.wearable.dat.display.types.DisplayState
import com.meta.wearable.dat.display.views.ContentScope
import com.meta.wearable.dat.display.views.ViewElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val DISPLAY_KEY = "display"

/** Adds the lens display to a started session whose device has one. */
fun DeviceSession.addDisplay(configuration: DisplayConfiguration): DatResult<Display, WearablesError> {
    if (state.value != DeviceSessionState.STARTED) {
        return DatResult.Failure(WearablesError("session_not_started", "device session is ${state.value}"))
    }
    if (device?.isDisplayCapable() != true) {
        return DatResult.Failure(WearablesError("display_unsupported", "${deviceId.identifier} has no display"))
    }
    val display = Display()
    synchronized(attachments) { attachments.put(DISPLAY_KEY, display) }?.close()
    return DatResult.Success(display)
}

fun DeviceSession.removeDisplay() {
    synchronized(attachments) { attachments.remove(DISPLAY_KEY) }?.close()
}

class Display internal constructor() : AutoCloseable {
    private val _state = MutableStateFlow(DisplayState.STARTED)
    val state: StateFlow<DisplayState> = _state.asStateFlow()

    /** What the lens shows: the elements of the last content sent. */
    @Volatile var content: List<ViewElement> = emptyList()
        private set

    fun sendContent(block: ContentScope.() -> Unit) {
        check(_state.value == DisplayState.STARTED) { "display is ${_state.value}" }
        content = ContentScope().apply(block).elements
    }

    override fun close() {
        _state.value = DisplayState.STOPPED
        content = emptyList()
    }
}
