// Stand-in for the SDK maker's realtime gateway, which cannot be had. The protocol is defined here
// (the SDK's Kotlin carries none; the native core's realtime half speaks it):
//
// WebSocket `wss://<gateway host>/v1/realtime[?model=…]` with `Authorization: Bearer …`. Every text
// frame is a JSON object with a `type`. Audio is PCM16 little-endian mono, base64 in JSON.
//
// Client → server
//   session.update        {session:{model?, voice?, instructions?, tools?:[{name, description?, parameters?}
//                          (or {type:"function", function:{…}})], turn_detection?:{silence_duration_ms?} | null}}
//                          → session.updated. turn_detection null: turns end only with input_audio.commit.
//   input_audio.append    {audio: base64, sampleRate?: Int (default 16000, remembered)}; a binary frame
//                          is the same PCM at the last sample rate.
//   input_audio.commit    {} ends the user's spoken turn now.
//   conversation.item.create {item:{role:"user"|"system"|"assistant", text?, image_url?}}
//                          | {item:{type:"function_call_output", call_id, output}}: joins the history only.
//   response.create       {instructions?, say?}: answer now (say: speak this text verbatim; instructions:
//                          a directive for this reply only, e.g. a greeting).
//   response.cancel       {}: stop the reply being spoken.
//   input_video.frame     {mime, data: base64}: counted.
// Server → client
//   session.created       {session:{id, model, voice}} on open;  session.updated {session:{model, voice, tools:[names]}}
//   input_audio.speech_started {} (a reply being spoken is cancelled: barge-in) / input_audio.speech_stopped {}
//   transcript.user       {text}: the user's finished spoken turn; a reply follows.
//   response.created      {response_id}
//   response.text         {response_id, text}: the whole reply text (the assistant transcript).
//   response.audio.delta  {response_id, sampleRate: 24000, audio: base64}: 100 ms chunks, paced.
//   response.audio.done   {response_id}
//   response.function_call {response_id, call_id, name, arguments}: run the tool, send its
//                          function_call_output, then response.create.
//   response.done         {response_id, status: "completed" | "cancelled"}
//   error                 {message}
// Turn end without commit: after ≥1 chunk louder than RMS 500, silence_duration_ms (default 500) of
// quieter audio. The transcript is the next one a test queued (BackendStandIn.queueTranscript), else
// "(N.N seconds of speech)". Replies come from StandInModel over the session's history.
package com.zennelor.glasses.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** One realtime connection: its history, tools and turn state. */
class RealtimeSession(private val backend: BackendStandIn, model: String?) : WebSocketListener() {
    private var model = model ?: "realtime-stand-in"
    private var voice = "alloy"
    private var instructions = ""
    private var tools = listOf<Tool>()
    private var silenceMs: Int? = 500
    private var sampleRate = 16000
    private val history = mutableListOf<Msg>()
    private val callNames = HashMap<String, String>()
    private var speechMs = 0.0
    private var quietMs = 0.0
    private var ws: WebSocket? = null
    private var responses = 0
    @Volatile private var speaking: Int? = null
    private val out = Executors.newSingleThreadExecutor { Thread(it, "realtime-stand-in").apply { isDaemon = true } }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        ws = webSocket
        backend.realtimeSockets.add(webSocket)
        send("session.created") { putJsonObject("session") { put("id", "sess_${System.nanoTime()}"); put("model", model); put("voice", voice) } }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        backend.realtimeEvents.add("input_audio.binary")
        synchronized(this) { audio(bytes.toByteArray()) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val e = runCatching { JsonText.parse(text).jsonObject }.getOrNull() ?: return send("error") { put("message", "not JSON") }
        val type = e["type"]?.str().orEmpty()
        backend.realtimeEvents.add(type)
        synchronized(this) { handle(type, e) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); speaking = null; out.shutdown() }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { backend.realtimeSockets.remove(webSocket) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { backend.realtimeSockets.remove(webSocket); speaking = null; out.shutdown() }

    private fun handle(type: String, e: JsonObject) {
        when (type) {
            "session.update" -> {
                val s = e["session"] as? JsonObject ?: JsonObject(emptyMap())
                s["model"]?.str()?.let { model = it }
                s["voice"]?.str()?.let { voice = it }
                s["instructions"]?.str()?.let { instructions = it }
                (s["tools"] as? JsonArray)?.let { arr ->
                    tools = arr.mapNotNull { t ->
                        val o = (t as? JsonObject)?.let { (it["function"] as? JsonObject) ?: it } ?: return@mapNotNull null
                        o["name"]?.str()?.let { Tool(it, o["parameters"] as? JsonObject) }
                    }
                }
                if (s.containsKey("turn_detection")) {
                    silenceMs = (s["turn_detection"] as? JsonObject)?.let { it["silence_duration_ms"]?.str()?.toIntOrNull() ?: 500 }
                }
                send("session.updated") {
                    putJsonObject("session") { put("model", model); put("voice", voice); putJsonArray("tools") { tools.forEach { add(it.name) } } }
                }
            }
            "input_audio.append" -> {
                e["sampleRate"]?.str()?.toIntOrNull()?.let { sampleRate = it }
                e["audio"]?.str()?.let { audio(Base64.getDecoder().decode(it)) }
            }
            "input_audio.commit" -> if (speechMs > 0 || backend.transcripts.isNotEmpty()) endTurn()
            "conversation.item.create" -> {
                val item = e["item"] as? JsonObject ?: return send("error") { put("message", "item missing") }
                if (item["type"]?.str() == "function_call_output") {
                    val id = item["call_id"]?.str().orEmpty()
                    history += Msg("tool", item["output"]?.str().orEmpty(), callNames[id])
                } else {
                    val text = listOfNotNull(item["text"]?.str(), item["image_url"]?.let { "[image]" }).joinToString(" ")
                    history += Msg(item["role"]?.str() ?: "user", text)
                }
            }
            "response.create" -> {
                val say = e["say"]?.str()
                if (say != null) speak(say) else respond(e["instructions"]?.str())
            }
            "response.cancel" -> speaking = null
            "input_video.frame" -> Unit
            else -> send("error") { put("message", "unknown type $type") }
        }
    }

    /** Server VAD over one PCM16 chunk. */
    private fun audio(pcm: ByteArray) {
        val n = pcm.size / 2
        if (n == 0) return
        var sum = 0.0
        for (i in 0 until n) {
            val s = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            sum += s.toDouble() * s
        }
        val ms = n * 1000.0 / sampleRate
        if (sqrt(sum / n) > 500) {
            if (speechMs == 0.0) {
                speaking = null
                send("input_audio.speech_started") {}
            }
            speechMs += ms; quietMs = 0.0
        } else if (speechMs > 0) {
            quietMs += ms
            val limit = silenceMs
            if (limit != null && quietMs >= limit) endTurn()
        }
    }

    private fun endTurn() {
        send("input_audio.speech_stopped") {}
        val text = backend.transcripts.poll() ?: "(%.1f seconds of speech)".format(speechMs / 1000)
        speechMs = 0.0; quietMs = 0.0
        history += Msg("user", text)
        send("transcript.user") { put("text", text) }
        respond(null)
    }

    private fun respond(directive: String?) {
        val messages = listOf(Msg("system", instructions)) + history + listOfNotNull(directive?.let { Msg("user", it) })
        when (val r = StandInModel.reply(messages, tools)) {
            is Reply.Text -> speak(r.text)
            is Reply.Call -> {
                val id = "resp_${++responses}"
                val callId = "call_${responses}"
                callNames[callId] = r.name
                history += Msg("assistant", "(called ${r.name})")
                send("response.created") { put("response_id", id) }
                send("response.function_call") { put("response_id", id); put("call_id", callId); put("name", r.name); put("arguments", r.arguments) }
                send("response.done") { put("response_id", id); put("status", "completed") }
            }
        }
    }

    /** Speaks [text]: the text, then a 440 Hz tone of 60 ms per character (0.2–5 s) in paced 100 ms chunks. */
    private fun speak(text: String) {
        val n = ++responses
        val id = "resp_$n"
        history += Msg("assistant", text)
        speaking = n
        send("response.created") { put("response_id", id) }
        send("response.text") { put("response_id", id); put("text", text) }
        val chunks = (text.length * 60).coerceIn(200, 5000) / 100
        out.execute {
            var i = 0
            while (i < chunks && speaking == n) {
                val pcm = ByteArray(4800)
                for (k in 0 until 2400) {
                    val s = (3000 * sin(2 * PI * 440 * (i * 2400 + k) / 24000)).toInt()
                    pcm[2 * k] = s.toByte(); pcm[2 * k + 1] = (s shr 8).toByte()
                }
                send("response.audio.delta") { put("response_id", id); put("sampleRate", 24000); put("audio", Base64.getEncoder().encodeToString(pcm)) }
                Thread.sleep(20)
                i++
            }
            val done = speaking == n
            if (done) send("response.audio.done") { put("response_id", id) }
            send("response.done") { put("response_id", id); put("status", if (done) "completed" else "cancelled") }
            if (done) speaking = null
        }
    }

    private fun send(type: String, fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
        ws?.send(buildJsonObject { put("type", type); fields() }.toString())
    }
}
