package com.zennelor.glasses.core

/**
 * Reason a session expired.
 */
enum class SessionExpireReason {
    IDLE_TIMEOUT,

    LIFETIME_CAP,

    USER_ENDED,

    BACKEND_RESTART,

    /**
     * Used when the reason fits none of the other values.
     */
    UNKNOWN,
}
