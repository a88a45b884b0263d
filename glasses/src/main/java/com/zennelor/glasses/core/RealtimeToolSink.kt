package com.zennelor.glasses.core

/** Receives realtime model tool calls for the caller to dispatch. */
fun interface RealtimeToolSink {
    /**
     * As a fun interface, a lambda over these three strings can serve as the sink.
     */
    fun onToolCall(callId: String, name: String, argsJson: String)

    companion object
}
