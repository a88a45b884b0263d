// Stand-in for the simulator's local MCP backchannel, which cannot be had: `GET /whoami` on
// 127.0.0.1:31337 answers the `sim_*` install id the browser simulator binds a pairing client to.
package com.zennelor.glasses.stubs.browsersim

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * `GET /whoami` → `{"mcpInstallId": installId, "sessionId": installId}`; anything else 404. The
 * `sessionId` is what the SDK's debug channel reads to open `wss://api.debug-backend.example/ws/<id>`.
 *
 * The SDK probes `http://localhost:31337/whoami` and then `http://10.0.2.2:31337/whoami`, stopping at
 * the first answer with an id: a run that uses the browser simulator must have this started first
 * ([ensureStarted]), so the local answer always comes and 10.0.2.2 is never tried.
 */
class McpWhoamiStandIn private constructor(val installId: String) {
    private val server = MockWebServer()

    @Volatile private var started = false

    /** The port served; [PORT] for the unstarted stand-in [ensureStarted] returns when another serves it. */
    val port: Int get() = if (started) server.port else PORT

    /** `/whoami` requests answered. */
    val requests = AtomicInteger()

    fun stop() {
        if (started) server.shutdown()
    }

    companion object {
        const val PORT = 31337
        const val DEFAULT_INSTALL_ID = "sim_local-mcp"

        @Volatile private var shared: McpWhoamiStandIn? = null

        @JvmStatic
        @JvmOverloads
        fun start(port: Int = PORT, installId: String = DEFAULT_INSTALL_ID): McpWhoamiStandIn = McpWhoamiStandIn(installId).apply {
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.method == "GET" && request.requestUrl?.encodedPath == "/whoami") {
                        requests.incrementAndGet()
                        MockResponse().setHeader("Content-Type", "application/json")
                            .setBody(buildJsonObject { put("mcpInstallId", installId); put("sessionId", installId) }.toString())
                    } else {
                        MockResponse().setResponseCode(404)
                    }
            }
            server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
            started = true
        }

        /**
         * The JVM's one backchannel on [PORT]: started by the first caller, kept until the JVM exits.
         * When the port is already served (by a copy of this class in another class loader, e.g.
         * another Robolectric sandbox, or another test JVM), that server answers and the returned
         * one stays unstarted; each later call tries again to take the port.
         */
        @JvmStatic
        @Synchronized
        fun ensureStarted(): McpWhoamiStandIn = shared?.takeIf { it.started } ?: try {
            start()
        } catch (e: java.net.BindException) {
            McpWhoamiStandIn(DEFAULT_INSTALL_ID)
        }.also { shared = it }
    }
}
