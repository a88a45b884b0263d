package com.zennelor.glasses.core

/**
 * Discriminated errors for audio operations.
 */
sealed class AudioError {
    /**
     * The class is sealed, so a when over these cases needs no else branch.
     */
    object NotConnected : AudioError()
    object PermissionDenied : AudioError()
    /** Another capture feature holds the mic. */
    object CoexistenceBlocked : AudioError()
    data class DisabledByUser(val toggle: String) : AudioError() {
        companion object
    }
    data class PlatformError(val code: String, val message: String) : AudioError() {
        companion object
    }

    companion object
}
