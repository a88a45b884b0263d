// Tests of the browser simulator stand-in (which stands in for the simulator that cannot be had).
package com.zennelor.glasses.stubs.browsersim

import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class BrowserSimStandInTest {
    private val sim = BrowserSimStandIn.start()
    private val http = OkHttpClient()
    private val inbound = LinkedBlockingQueue<JsonObject>()

    @After
    fun stop() = sim.stop()

    private fun open(url: String): WebSocket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"type":"hello","protocol_version":1,"device_install_id":"di_1","mcp_install_id":null}""")
        }
        override fun onMessage(webSocket: WebSocket, text: String) { inbound.add(BrowserSimStandIn.parse(text)!!) }
    })

    private fun next(type: String): JsonObject {
        while (true) {
            val f = inbound.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $type")
            if (f.str("type") == type) return f
        }
    }

    @Test
    fun sessionUrlStartsActiveAndCapturesJpegFromTheCounter() {
        val ws = open(sim.url)
        assertEquals("true", next("session_init").str("display_capable"))
        ws.send("""{"type":"capture_photo","request_id":"r1","resolution":"MEDIUM","format":"JPEG"}""")
        val r = next("response")
        val img = ImageIO.read(Base64.getDecoder().decode(r.str("jpeg_base64")).inputStream())
        assertEquals(640 to 480, img.width to img.height)
        ws.send("""{"type":"capture_video","request_id":"r2","max_duration_seconds":null,"format":"MP4_H264"}""")
        Thread.sleep(250)
        ws.send("""{"type":"abort_capture_video"}""")
        val v = next("response")
        assertTrue(v.str("uri")!!.startsWith("data:video/"))
        assertTrue(v.num("duration_ms")!! >= 200)
    }

    @Test
    fun pairingIssuesACodeThenAttachesWhenTheBrowserOpens() {
        open(sim.url("/pair?install_id=di_1"))
        val code = next("pair_code").str("code")
        assertEquals(sim.pairCodes.single(), code)
        assertEquals(0, sim.activeSessions)
        assertEquals(1, sim.attachBrowser())
        assertTrue(next("awaiting_browser").str("session_url")!!.contains("/view/"))
        next("session_attached")
        assertEquals(1, sim.activeSessions)
        assertEquals(1, sim.endSession("IDLE_TIMEOUT"))
        assertEquals("IDLE_TIMEOUT", next("session_expired").str("reason"))
    }

    @Test
    fun whoamiAnswersTheMcpInstallId() {
        val mcp = McpWhoamiStandIn.start(port = 0, installId = "sim_abc")
        try {
            val body = http.newCall(Request.Builder().url("http://127.0.0.1:${mcp.port}/whoami").build()).execute().body!!.string()
            assertEquals("sim_abc", BrowserSimStandIn.parse(body)!!.str("mcpInstallId"))
        } finally {
            mcp.stop()
        }
    }
}
