package com.zennelor.glasses.core

/** Severity tag for bridge log events. */
enum class BridgeLogLevel {
    /**
     * Only two severities exist here; no debug or error level.
     */
    INFO,
    WARN;

    companion object
}
