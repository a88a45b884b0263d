/*
 * Forwards each transport event into a shared flow via tryEmit, ignoring whether the flow accepted
 * it.
 */
package com.zennelor.glasses.core

import kotlinx.coroutines.flow.MutableSharedFlow

internal class ShellEventObserver(
    private val flow: MutableSharedFlow<TransportEvent>,
) : TransportEventObserver {
    override fun onEvent(event: TransportEvent) {
        flow.tryEmit(event)
    }
}
