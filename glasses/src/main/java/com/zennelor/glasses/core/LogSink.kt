package com.zennelor.glasses.core

/**
 * Sink interface for receiving log messages.
 */
interface LogSink {
    /**
     * The level parameter is BridgeLogLevel, a type distinct from LogLevel in this package.
     */
    fun log(level: BridgeLogLevel, message: String)

    companion object
}
