/*
 * Opens an OkHttp WebSocket per connect, sends frames on the current socket, and forwards listener
 * events to an attached BrowserSimCore. Attach the core before connecting, because events that
 * arrive while core is null are dropped.
 */
package com.zennelor.glasses.core

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * OkHttp-backed [WebSocketBridge]. Forwards socket lifecycle events to a
 * [BrowserSimCore] attached after construction.
 */
public class OkHttpWebSocketBridge(
  private val http: OkHttpClient,
  private val rawTextFrameObserver: (String) -> Unit = {},
) : WebSocketBridge {
  private var core: BrowserSimCore? = null
  // Volatile because listener callbacks run on OkHttp threads.
  @Volatile private var currentSocket: WebSocket? = null

  public fun attachCore(core: BrowserSimCore) {
    this.core = core
  }

  override fun connect(url: String) {
    val listener = Listener()
    val req = Request.Builder().url(url).build()
    // This replaces the socket without closing the old one, so onClosed and onFailure ignore
    // events from stale sockets.
    currentSocket = http.newWebSocket(req, listener)
  }

  override fun sendText(text: String) {
    // When no socket is present this does nothing, and send's result is discarded.
    currentSocket?.send(text)
  }

  override fun sendBinary(bytes: ByteArray) {
    currentSocket?.send(bytes.toByteString())
  }

  override fun close(code: Int, reason: String) {
    currentSocket?.close(code, reason)
    // Because this clears the socket first, the later onClosed sees null and still reaches the
    // core.
    currentSocket = null
  }

  private inner class Listener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      currentSocket = webSocket
      core?.onOpen()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      // Raw text frame observer.
      try {
        // The observer runs before the core, and its exceptions are swallowed so the core still
        // gets the frame.
        rawTextFrameObserver(text)
      } catch (_: Throwable) {
        // observer failures are ignored
      }
      core?.onText(text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      core?.onBinary(bytes.toByteArray())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      // Reply to the peer's close frame; closure is handled in onClosed.
      webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      val current = currentSocket
      // This ignores a socket that has been superseded. Events still pass when currentSocket is
      // null.
      if (current != null && current !== webSocket) return
      currentSocket = null
      core?.onClosed(code, reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      val current = currentSocket
      if (current != null && current !== webSocket) return
      currentSocket = null
      // qualifiedName is null for local or anonymous classes, so simpleName is used instead.
      core?.onFailure(t::class.qualifiedName ?: t.javaClass.simpleName, t.message ?: "")
    }
  }
}
