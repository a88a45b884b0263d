package com.zennelor.glasses.core

/** Host app process state. */
enum class AppLifecycleState {
    FOREGROUND,
    BACKGROUND,
    DESTROYED;

    /**
     * Empty companion object gives a receiver for companion extensions.
     */
    companion object
}
