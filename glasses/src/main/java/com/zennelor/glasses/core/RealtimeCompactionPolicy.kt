package com.zennelor.glasses.core

/** How in-session history/tokens are bounded. */
enum class RealtimeCompactionPolicy {
    NONE,
    DROP_OLDEST,
    AUTO,
    /**
     * The semicolon ends the entries, and the companion below requires it.
     */
    CUSTOM;

    companion object
}
