package com.zennelor.glasses.core

// WebSocketBridge callback interface: the app side that opens the
// connection and sends frames on behalf of the core.
public interface WebSocketBridge {
    /** Open a connection to the given URL. */
    public fun connect(url: String)

    /** Send a text WebSocket frame. */
    public fun sendText(text: String)

    /** Send a binary WebSocket frame. */
    public fun sendBinary(bytes: ByteArray)

    /** Close the connection. */
    public fun close(code: Int, reason: String)

    /**
     * This empty companion object lets callers declare extension members reached through the
     * WebSocketBridge type name.
     */
    public companion object
}
