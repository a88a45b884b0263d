package com.zennelor.glasses.core

/**
 * Handle for a voice registration. Call [cancel] to remove the registration.
 */
interface VoiceRegistration {
    /** Identifier of this registration. */
    val id: String

    /** Remove the registration. */
    fun cancel()
}
