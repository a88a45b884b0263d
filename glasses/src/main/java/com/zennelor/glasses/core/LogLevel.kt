/*
 * Lists five log levels, declared from VERBOSE, the most detailed, up to ERROR.
 */
package com.zennelor.glasses.core

/**
 * Log level.
 */
enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
