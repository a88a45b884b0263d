package com.zennelor.glasses.core

/**
 * Outcome of a registration attempt. [AlreadyRegistered] signals that an
 * earlier registration had already succeeded.
 */
public sealed class RegistrationOutcome {
    /** Registration completed successfully just now. */
    public object Registered : RegistrationOutcome()

    /** Registration is still required. */
    public object Required : RegistrationOutcome()

    /** Registration is unavailable for the given reason. */
    public data class Unavailable(val reason: String) : RegistrationOutcome() {
        public companion object
    }

    /** Registration had already succeeded earlier. */
    public object AlreadyRegistered : RegistrationOutcome()

    /**
     * Registered and AlreadyRegistered both mean registration has succeeded; they differ only in
     * whether this attempt did the work.
     */
    public companion object
}
