package com.zennelor.glasses.core

/**
 * OFFHOOK covers both dialing and an active call, so it does not tell them apart.
 */
enum class CallState {
    /** An incoming call is ringing. */
    RINGING,

    /** A call is active (dialing or in call). */
    OFFHOOK,

    /** No active call. */
    IDLE;

    companion object
}
