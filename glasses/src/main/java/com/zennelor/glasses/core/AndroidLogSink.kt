package com.zennelor.glasses.core

import android.util.Log

/**
 * Real-device [LogSink]: routes the runtime's diagnostic chatter to Logcat under the
 * `BrowserSimCore` tag. Used on a phone, where `android.util.Log` is available.
 */
object AndroidLogSink : LogSink {
    override fun log(level: BridgeLogLevel, message: String) {
        // Each level maps to its Logcat priority, all under one shared tag.
        when (level) {
            BridgeLogLevel.INFO -> Log.i("BrowserSimCore", message)
            BridgeLogLevel.WARN -> Log.w("BrowserSimCore", message)
        }
    }
}
