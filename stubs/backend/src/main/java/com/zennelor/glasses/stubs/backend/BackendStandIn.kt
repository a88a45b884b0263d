// Stand-in for the SDK maker's backend and gateway, which cannot be had: one HTTPS + WebSocket
// server on 127.0.0.1 that does the work of each endpoint the SDK calls.
package com.zennelor.glasses.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * The backend stand-in. Endpoints (paths as the SDK builds them; any `.example` host of [Tls.HOSTS]):
 *  - `POST /api/telemetry/events`: gzip (or plain) JSON batch `{…context, events:[…]}` → 202
 *    `{accepted}`; 400 unreadable, 401 without device id or with a bad JWT; [failNextTelemetry].
 *  - `POST /api/attest` `{platform, playIntegrityToken, appId, anonymousDeviceId}` → `{token,
 *    expiresInSeconds: 3600}`, token an HS256 JWT `{iss, sub, appId, platform, iat, exp}`; 400 when
 *    the integrity token or app id is blank.
 *  - `GET /api/assistant-config`, `GET /api/connection-config` (header `x-zennelor-app-id`) →
 *    `{config: <what [setAssistantConfig]/[setConnectionConfig] set for the app, or null>}`.
 *  - `POST /api/display/{video|image}` raw bytes → `{id, url}`, the url `https://<host>/media/<id>`
 *    serving the bytes back; `DELETE /api/display/{kind}?id=` → 204 / 404.
 *  - `GET|PUT …/memory` → `{profile}` / stores `{profile}`, per `x-zennelor-end-user-id` (else per bearer).
 *  - `POST …/chat/completions` → [StandInModel.complete] (JSON or SSE).
 *  - WebSocket `…/realtime` → [RealtimeSession]; WebSocket `/ws/<id>` → the debug channel;
 *    `GET /whoami` → `{sessionId, transportEndpoint}` pointing at `/ws/<sessionId>`.
 * Gateway paths need a bearer; a bearer shaped as a JWT must be one this server signed and unexpired.
 */
class BackendStandIn private constructor(val tlsDir: File) {
    private val server = MockWebServer()
    private val jwtKey = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }

    val port: Int get() = server.port

    /** `https://<host>:<port><path>`; [host] may be any of [Tls.HOSTS]. */
    fun url(path: String = "", host: String = "localhost"): String = "https://$host:$port$path"

    /** A client context trusting this server, for clients not using the JVM's trust store. */
    val trustManager: X509TrustManager get() = Tls.trustManager(tlsDir)
    val clientSslContext: SSLContext get() = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }

    // ── What arrived ────────────────────────────────────────────────────────
    /** Decoded telemetry batches that were accepted, oldest first. */
    val telemetryBatches: MutableList<JsonObject> = CopyOnWriteArrayList()
    val telemetryEvents: List<JsonObject> get() = telemetryBatches.flatMap { (it["events"] as JsonArray).map { e -> e.jsonObject } }
    /** Telemetry POSTs seen, failed ones included. */
    val telemetryRequests = AtomicInteger()
    val attestRequests = AtomicInteger()
    /** Hosted media by id. */
    val media: MutableMap<String, Media> = ConcurrentHashMap()
    val mediaUploads = AtomicInteger()
    val mediaDeletes = AtomicInteger()
    /** Stored memory profiles by end-user id (or `bearer:<token>`). */
    val memory: MutableMap<String, JsonObject> = ConcurrentHashMap()
    /** Chat-completions request bodies, oldest first. */
    val chatRequests: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Text frames the debug channel sent, oldest first. */
    val debugFrames: MutableList<String> = CopyOnWriteArrayList()
    /** `type` of every frame a realtime client sent (`input_audio.binary` for binary frames). */
    val realtimeEvents: MutableList<String> = CopyOnWriteArrayList()
    val realtimeSessions = AtomicInteger()
    /** Realtime sockets open now (a test may close one from the gateway's side). */
    val realtimeSockets: MutableSet<WebSocket> = ConcurrentHashMap.newKeySet()

    class Media(val kind: String, val contentType: String, val bytes: ByteArray, val installId: String?)

    private val failTelemetry = AtomicInteger()
    @Volatile private var failStatus = 503
    private val assistantConfigs = ConcurrentHashMap<String, JsonElement>()
    private val connectionConfigs = ConcurrentHashMap<String, JsonElement>()
    private val debugSockets: MutableList<WebSocket> = CopyOnWriteArrayList()
    internal val transcripts = java.util.concurrent.ConcurrentLinkedQueue<String>()

    // ── What a test sets ────────────────────────────────────────────────────
    /** The next [n] telemetry POSTs answer [status] and are not stored. */
    fun failNextTelemetry(n: Int, status: Int = 503) { failStatus = status; failTelemetry.set(n) }

    /** The dashboard's assistant config of [appId] (a JSON object text; null clears it). */
    fun setAssistantConfig(appId: String, json: String?) = setConfig(assistantConfigs, appId, json)
    fun setConnectionConfig(appId: String, json: String?) = setConfig(connectionConfigs, appId, json)

    /** What the realtime stand-in "hears" for the next spoken user turn (else it reports its length). */
    fun queueTranscript(text: String) { transcripts.add(text) }

    /** Sends [frame] to every open debug-channel socket; returns how many got it. */
    fun sendDebugInbound(frame: String): Int = debugSockets.count { it.send(frame) }

    fun stop() = server.shutdown()

    /** The claims of [token] when this server signed it and it has not expired, else null. */
    fun verifyJwt(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || !java.security.MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { JsonText.parse(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.str()?.toLongOrNull() ?: return null
        return claims.takeIf { exp > System.currentTimeMillis() / 1000 }
    }

    internal fun issueJwt(claims: JsonObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(claims.toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.toByteArray()))
    }

    private fun setConfig(map: MutableMap<String, JsonElement>, appId: String, json: String?) {
        if (json == null) map.remove(appId) else map[appId] = JsonText.parse(json).jsonObject
    }

    // ── Routing ─────────────────────────────────────────────────────────────
    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return status(400, "no url")
        val path = url.encodedPath
        val m = r.method.orEmpty()
        return when {
            path == "/api/telemetry/events" && m == "POST" -> telemetry(r)
            path == "/api/attest" && m == "POST" -> attest(r)
            path == "/api/assistant-config" && m == "GET" -> config(r, assistantConfigs)
            path == "/api/connection-config" && m == "GET" -> config(r, connectionConfigs)
            path.startsWith("/api/display/") -> display(r, path.removePrefix("/api/display/"), url.queryParameter("id"))
            path.startsWith("/media/") && m == "GET" -> media[path.removePrefix("/media/")]
                ?.let { MockResponse().setHeader("Content-Type", it.contentType).setBody(okio.Buffer().write(it.bytes)) }
                ?: status(404, "no such media")
            path == "/whoami" && m == "GET" -> json(200, buildJsonObject {
                put("sessionId", "debug-1"); put("transportEndpoint", "wss://${r.getHeader("Host")}/ws/debug-1")
            })
            path.startsWith("/ws/") && r.getHeader("Upgrade").equals("websocket", true) -> debugSocket()
            !bearerOk(r) -> status(401, "a valid bearer is required")
            path.endsWith("/chat/completions") && m == "POST" -> {
                val body = JsonText.parse(r.body.readUtf8()).jsonObject
                chatRequests.add(body)
                val text = StandInModel.complete(body)
                MockResponse().setHeader("Content-Type", if (text.startsWith("data:")) "text/event-stream" else "application/json").setBody(text)
            }
            path.endsWith("/memory") -> memory(r, m)
            path.endsWith("/realtime") && r.getHeader("Upgrade").equals("websocket", true) -> {
                realtimeSessions.incrementAndGet()
                MockResponse().withWebSocketUpgrade(RealtimeSession(this, url.queryParameter("model")))
            }
            else -> status(404, "no route for $m $path")
        }
    }

    /** No bearer fails; a JWT-shaped bearer must verify; any other (simulator token, project key) passes. */
    private fun bearerOk(r: RecordedRequest): Boolean {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) return false
        return token.count { it == '.' } != 2 || verifyJwt(token) != null
    }

    private fun telemetry(r: RecordedRequest): MockResponse {
        telemetryRequests.incrementAndGet()
        if (failTelemetry.getAndUpdate { maxOf(0, it - 1) } > 0) return status(failStatus, "failing on request")
        if (r.getHeader("Authorization") != null && !bearerOk(r)) return status(401, "bad JWT")
        if (r.getHeader("Authorization") == null && r.getHeader("x-zennelor-anonymous-device-id").isNullOrBlank()) {
            return status(401, "x-zennelor-anonymous-device-id or a bearer is required")
        }
        val raw = r.body.readByteArray()
        val text = if (r.getHeader("Content-Encoding").equals("gzip", true)) GZIPInputStream(raw.inputStream()).readBytes() else raw
        val batch = runCatching { JsonText.parse(String(text)).jsonObject }.getOrNull()
            ?.takeIf { it["events"] is JsonArray } ?: return status(400, "expected {events:[…]}")
        telemetryBatches.add(batch)
        return json(202, buildJsonObject { put("accepted", (batch["events"] as JsonArray).size) })
    }

    private fun attest(r: RecordedRequest): MockResponse {
        attestRequests.incrementAndGet()
        val body = runCatching { JsonText.parse(r.body.readUtf8()).jsonObject }.getOrNull() ?: return status(400, "expected JSON")
        val appId = body["appId"]?.str()
        if (body["playIntegrityToken"]?.str().isNullOrBlank() || appId.isNullOrBlank()) return status(400, "playIntegrityToken and appId are required")
        val now = System.currentTimeMillis() / 1000
        val token = issueJwt(buildJsonObject {
            put("iss", "backend.example"); put("sub", body["anonymousDeviceId"]?.str()); put("appId", appId)
            put("platform", body["platform"]?.str()); put("iat", now); put("exp", now + 3600)
        })
        return json(200, buildJsonObject { put("token", token); put("expiresInSeconds", 3600) })
    }

    private fun config(r: RecordedRequest, map: Map<String, JsonElement>): MockResponse {
        val appId = r.getHeader("x-zennelor-app-id")?.takeIf { it.isNotBlank() } ?: return status(400, "x-zennelor-app-id is required")
        if (r.getHeader("Authorization") != null && !bearerOk(r)) return status(401, "bad bearer")
        return json(200, buildJsonObject { put("config", map[appId] ?: JsonNull) })
    }

    private fun display(r: RecordedRequest, kind: String, id: String?): MockResponse {
        if (kind != "video" && kind != "image") return status(404, "unknown media kind $kind")
        return when (r.method) {
            "POST" -> {
                val bytes = r.body.readByteArray()
                if (bytes.isEmpty()) return status(400, "empty upload")
                val newId = "${kind}_${UUID.randomUUID().toString().take(8)}"
                media[newId] = Media(kind, r.getHeader("Content-Type") ?: "application/octet-stream", bytes, r.getHeader("X-Zennelor-Install-Id"))
                mediaUploads.incrementAndGet()
                json(200, buildJsonObject { put("id", newId); put("url", "https://${r.getHeader("Host")}/media/$newId") })
            }
            "DELETE" -> when {
                id == null -> status(400, "?id= is required")
                media[id]?.kind == kind && media.remove(id) != null -> { mediaDeletes.incrementAndGet(); MockResponse().setResponseCode(204) }
                else -> status(404, "no such media")
            }
            else -> status(405, "POST or DELETE")
        }
    }

    private fun memory(r: RecordedRequest, method: String): MockResponse {
        val key = r.getHeader("x-zennelor-end-user-id")?.takeIf { it.isNotBlank() }
            ?: "bearer:${r.getHeader("Authorization")!!.removePrefix("Bearer ").trim()}"
        return when (method) {
            "GET" -> json(200, buildJsonObject { put("profile", memory[key] ?: JsonNull) })
            "PUT" -> {
                val profile = runCatching { JsonText.parse(r.body.readUtf8()).jsonObject["profile"] as JsonObject }.getOrNull()
                    ?: return status(400, "expected {profile:{…}}")
                memory[key] = profile
                json(200, buildJsonObject { put("ok", true) })
            }
            else -> status(405, "GET or PUT")
        }
    }

    private fun debugSocket() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { debugSockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { debugFrames.add(text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { debugSockets.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { debugSockets.remove(webSocket) }
    })

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun status(code: Int, message: String) = json(code, buildJsonObject { put("error", message) })

    companion object {
        /**
         * Starts the stand-in on 127.0.0.1:[port] (0: an ephemeral port) with TLS from [Tls.dir].
         * The SDK's URLs carry no port, so a run that lets the SDK build its own URLs starts it on 443.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): BackendStandIn = BackendStandIn(Tls.dir()).apply {
            server.protocols = listOf(Protocol.HTTP_1_1)
            server.useHttps(Tls.serverContext(tlsDir).socketFactory, false)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    runCatching { route(request) }.getOrElse { status(500, it.toString()) }
            }
            server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
        }
    }
}
