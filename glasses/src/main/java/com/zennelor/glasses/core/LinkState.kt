/*
 * Lists the link states in declared order: DISCONNECTED, CONNECTING, CONNECTED, then READY.
 */
package com.zennelor.glasses.core

/**
 * Link state.
 */
enum class LinkState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    READY;

    companion object
}
