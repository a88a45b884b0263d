/*
 * Runs a voice conversation entirely on the device, using the audio client's transcripts and a
 * LocalTurnBrain, and reports progress to the host through onAssistantEvent. Transcripts pass
 * through barge-in classification and end-intent checks, then reach a ConversationLoop state
 * machine. The loop's effects start or cancel inference, queue spoken segments, cancel speech, or
 * schedule timers. Every transition goes through feed, which holds machineLock only while the loop
 * handles the event and then executes the effects outside it. The mutable session state, including
 * flags, the speech queue, timers, history and the generation counter, is guarded by stateLock.
 * start launches the transcript collector, connect feeds Start, and disconnect or stop feed Stop.
 */
package com.zennelor.glasses.core.impl

import android.util.Log
import com.zennelor.glasses.core.AudioClient
import com.zennelor.glasses.core.BrowserSimTransport
import com.zennelor.glasses.core.ConversationEffect
import com.zennelor.glasses.core.ConversationEvent
import com.zennelor.glasses.core.ConversationLoop
import com.zennelor.glasses.core.ConversationState
import com.zennelor.glasses.core.ConversationTimer
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.GlassesVendor
import com.zennelor.glasses.core.InterruptionClassifier
import com.zennelor.glasses.core.InterruptionConfig
import com.zennelor.glasses.core.InterruptionVerdict
import com.zennelor.glasses.core.SpeechObservation
import com.zennelor.glasses.core.Transcript
import com.zennelor.glasses.core.assistant.AssistantConfig
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.LocalBrainStats
import com.zennelor.glasses.core.assistant.LocalBrainTool
import com.zennelor.glasses.core.assistant.LocalModelRequirement
import com.zennelor.glasses.core.assistant.LocalTurnBrain
import com.zennelor.glasses.core.assistant.LocalVoiceRegistry
import com.zennelor.glasses.core.assistant.LocalVoiceSynthesizer
import com.zennelor.glasses.core.assistant.ReasoningEffort
import com.zennelor.glasses.core.assistant.SpeakableBrainError
import com.zennelor.glasses.core.assistant.ToolResult
import com.zennelor.glasses.core.assistant.Turn
import com.zennelor.glasses.core.deviceInfoToolDescription
import com.zennelor.glasses.core.deviceInfoToolName
import com.zennelor.glasses.core.defaultDeviceInfoNote
import com.zennelor.glasses.core.deviceCapabilityProfile
import com.zennelor.glasses.core.endConversationToolName
import com.zennelor.glasses.core.glassesStateContextLine
import com.zennelor.glasses.core.localConductFloor
import com.zennelor.glasses.core.localDefaultInstructions
import com.zennelor.glasses.core.speakPlaybackRemainderMs
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Local on-device provider runtime: ears → [ConversationLoop] → [LocalTurnBrain] → sentence
 * chunks → speech. Speak effects drain through a single FIFO pump: a local voice synthesizer
 * streams PCM segments to the glasses; without one (or when synthesis fails) the platform voice
 * speaks each segment through [AudioClient.speak].
 */
class LocalRealtimeProvider(
    private val config: AssistantConfig,
    private val model: String,
    private val viaAuto: Boolean = false,
    /** Voice id; null or "system" uses the platform voice, anything else resolves a local synthesizer. */
    voice: String? = null,
    private val brain: LocalTurnBrain,
    private val audio: AudioClient,
    private val transport: GlassesTransport,
    private val scope: CoroutineScope,
    private val onAssistantEvent: (AssistantEvent) -> Unit,
    private val onSilenceTimeout: () -> Unit = {},
    private val glassesState: (() -> String)? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** Context for tool execution. */
    private val toolDispatcher: CoroutineContext = Dispatchers.IO,
) : AssistantProviderRuntime {
    // A null voice is stored as "system", so the session-started event always carries a voice id.
    private val voiceId: String = voice ?: "system"
    // When this is null, speakSegment goes straight to the platform voice for every segment.
    private val voiceSynth: LocalVoiceSynthesizer? =
        if (voiceId == "system") null else LocalVoiceRegistry.resolve(voiceId)

    // Touched only under machineLock, through handle and state.
    private val loop = ConversationLoop()
    // Guards only the loop, so effect work such as launching jobs or emitting events never holds
    // this lock.
    private val machineLock = Any()
    // Guards every mutable field below, including the speech queue, timers and history.
    private val stateLock = Any()
    // Set by start and cleared by stop, so a second start before stop does nothing.
    private var started = false

    // Gates incoming speech, say and greet; set by connect, cleared by disconnect and stop.
    private var connected = false

    private var earsJob: Job? = null
    private var onsetFrameJob: Job? = null
    private var inferenceJob: Job? = null
    // Incremented for every new inference and on CancelInference. A running turn keeps the value
    // it was given and drops its chunks and result once the value no longer matches, so callbacks
    // from a cancelled or superseded turn cannot speak.
    private var inferenceGen = 0L
    // One job per timer key; scheduling the same key again cancels the earlier job first.
    private val timers = LinkedHashMap<ConversationTimer, Job>()
    // Trimmed from the oldest end to config.historyCap by appendHistoryLocked and replaceHistory.
    private val history = ArrayList<Turn>()
    // Read under stateLock on each composedInstructions call, so an update reaches the next warm,
    // turn or greeting.
    private var currentInstructions = config.instructions

    // ---- interruption classification state ----
    private var speechBurstStartMs = 0L
    // Latch so one speech run fires at most one onset barge-in; a run of zero length clears it.
    private var onsetRunFired = false

    // FIFO speak pump: segments drain one at a time. Queue + drain flag live under [stateLock].
    private val speechQueue = ArrayDeque<String>()
    // Only one drain exists at a time, because pumpRunning is set under stateLock before this is
    // launched.
    private var speakPump: Job? = null
    // True from the enqueue that starts a drain until the drain finds the queue empty or a cancel
    // clears it.
    private var pumpRunning = false

    // Speaking window (estimated); classifier input only.
    private var speakingStartMs = 0L
    // Edge flag, so AssistantAudioStarted and AssistantAudioFinished are each emitted once per
    // audio span, however many segments or PCM chunks that span covers.
    private var audioActive = false

    // Warm-state readiness — a greeting before the warm finishes uses the canned ack.
    private var brainWarmed = false

    // Turn-flow traces.
    private var turnStartMs = 0L
    // Per-turn latches reset on each final transcript, so the first-sentence and first-audio
    // traces log once per turn.
    private var firstChunkLogged = false
    private var firstAudioLogged = false

    // Barge-in thresholds for the local tier.
    private val classifier = InterruptionClassifier(
        InterruptionConfig(
            minDurationMs = 500u, minWords = 2u,
            backchannelWindowMs = 0u,             backchannelOverrideDurationMs = 1_500u,
        ),
    )

    // Lenient, so loosely formatted tool arguments from the model can still parse; anything that
    // still fails becomes an empty object in parseArgs.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    init {
        // Converts the optional timeout to whole milliseconds clamped to 1..UInt.MAX_VALUE. For
        // example, 30 seconds becomes 30000u, a zero or negative duration becomes 1u, and a null
        // timeout passes null.
        loop.setSilenceTimeoutMs(config.silenceTimeout?.inWholeMilliseconds
            ?.coerceIn(1L, UInt.MAX_VALUE.toLong())?.toUInt())
    }

    // The check-and-set runs under stateLock, so concurrent callers cannot both launch collectors.
    override suspend fun start() {
        synchronized(stateLock) {
            if (started) return
            started = true
        }
        // Ears collect for as long as the session is up.
        earsJob = scope.launch {
            // Collection begins before connect, but onTranscript drops every transcript until
            // connected is true.
            audio.transcriptions().collect { transcript -> onTranscript(transcript) }
        }
        log("session start — model $model; tools: [${config.tools.joinToString(", ") { it.name }}]")
        // Browser sim: speech-run telemetry arrives as text frames.
        if (transport is BrowserSimTransport) {
            onsetFrameJob = scope.launch { transport.incomingTextFrames.collect(SpeechOnsetCollector(this@LocalRealtimeProvider)) }
        }
        // Warms with the instructions and tools as they stand now; connect warms again so the
        // prefix it prefills reflects later updates.
        warmDetached()
        // Prepare the local voice in the background.
        voiceSynth?.let { synth -> scope.launch(block = StartWarmUp(synth)) }
    }

    override suspend fun connect() {
        // The flag is swapped under the lock, so only the first of overlapping calls feeds Start
        // and emits SessionStarted.
        val wasConnected = synchronized(stateLock) { val w = connected; connected = true; w }
        if (wasConnected) return
        feed(ConversationEvent.Start)
        onAssistantEvent(AssistantEvent.SessionStarted(provider = "local", model = model, voice = voiceId))
        warmDetached()
        voiceSynth?.let { synth -> scope.launch(block = ConnectWarmUp(synth)) }
    }

    override suspend fun disconnect() {
        // Unlike stop, this does not cancel the ears, pump, inference or timers itself; only the
        // effects the loop returns for Stop run.
        synchronized(stateLock) { connected = false }
        feed(ConversationEvent.Stop)
    }

    override suspend fun stop() {
        // Both flags are cleared in one locked step, so a concurrent connect or transcript sees
        // the session as down.
        val wasStarted = synchronized(stateLock) { val w = started; started = false; connected = false; w }
        if (!wasStarted) return
        // Stop is fed first so its effects run while the jobs still exist; the cancels and clears
        // below run whatever those effects did.
        feed(ConversationEvent.Stop)
        earsJob?.cancel()
        onsetFrameJob?.cancel()
        inferenceJob?.cancel()
        speakPump?.cancel()
        synchronized(stateLock) {
            // pumpRunning is reset along with the queue, so a later enqueueSpeak launches a fresh
            // pump rather than relying on the cancelled one.
            speechQueue.clear(); pumpRunning = false
            timers.values.forEach { it.cancel() }; timers.clear()
        }
        // Emits AssistantAudioFinished only if audio was marked active.
        endAudio()
    }

    /** Detached warm of the model AND the conversation prefix; instructions + tools are
     *  snapshotted now. Failures are ignored; the brain counts as warmed either way. */
    private fun warmDetached() {
        // The snapshot is taken on the caller's thread, so a later updateInstructions does not
        // change what this warm prefills.
        val instructions = composedInstructions()
        val tools = brainTools()
        scope.launch {
            // Each step is wrapped separately, so a failed model warm still attempts the prefix
            // prefill.
            runCatching { brain.warmUp() }
            runCatching { brain.prefillPrefix(instructions, tools) }
            // Set even if both steps failed; greet uses it only to decide whether to try
            // composing.
            synchronized(stateLock) { brainWarmed = true }
        }
    }

    /** Detects a barge-in from a speech run's onset. Fires once per run (a zero-length run
     *  resets the latch), through the same classifier and event path as transcripts.
     */
    internal fun onSpeechRun(runMs: UInt) {
        if (!isConnected()) return
        // The elapsed value is null while the agent is not speaking, and the elvis then returns,
        // so onset runs count only during speech. Example: speech started 1200ms ago and a 600ms
        // run arrives, giving an observation of 600ms with 1200ms elapsed.
        val speakingElapsed: UInt = synchronized(stateLock) {
            // These returns are inside an inline lock block, so they leave onSpeechRun itself.
            if (runMs == 0u) { onsetRunFired = false; return }
            if (onsetRunFired) return
            if (speakingStartMs > 0L) clampToUInt(nowMs() - speakingStartMs) else null
        } ?: return
        val obs = SpeechObservation(durationMs = runMs, agentSpeakingElapsedMs = speakingElapsed)
        // The latch is set only on an interrupt verdict, so a rejected report does not block later
        // reports for the same run.
        if (classifier.classify(obs) == InterruptionVerdict.INTERRUPT) {
            synchronized(stateLock) { onsetRunFired = true }
            log("onset barge-in: run=${runMs}ms → interrupt")
            feed(ConversationEvent.SpeechStarted)
        }
    }

    /** Partials drive barge-in classification; finals check for an end intent, then feed the
     *  turn loop.
     */
    internal fun onTranscript(transcript: Transcript) {
        if (!isConnected()) return
        when (transcript) {
            is Transcript.Partial -> {
                // An empty partial neither starts a burst nor reaches the classifier.
                val text = transcript.text.trim(); if (text.isEmpty()) return
                val burstMs: UInt; val speakingElapsed: UInt?
                synchronized(stateLock) {
                    // The burst clock starts at the first non-empty partial and is reset only by a
                    // final, so it spans every partial of one utterance. Example: partials at
                    // t=1000 and t=1700 give burstMs of 0 and then 700.
                    if (speechBurstStartMs == 0L) speechBurstStartMs = nowMs()
                    burstMs = clampToUInt(nowMs() - speechBurstStartMs)
                    speakingElapsed = if (speakingStartMs > 0L) clampToUInt(nowMs() - speakingStartMs) else null
                }
                // Splitting on single spaces means doubled spaces add empty tokens to the count.
                val words = text.split(" ").size.toUInt()
                val obs = SpeechObservation(durationMs = burstMs, wordCount = words, agentSpeakingElapsedMs = speakingElapsed)
                if (classifier.classify(obs) == InterruptionVerdict.INTERRUPT) {
                    log("barge-in: partial \"${clip(text)}\" burst=${burstMs}ms → interrupt")
                    // Every interrupt verdict on a partial feeds SpeechStarted; there is no
                    // per-utterance latch like the onset path has.
                    feed(ConversationEvent.SpeechStarted)
                } else {
                    log("partial (ignored): \"${clip(text)}\" burst=${burstMs}ms")
                }
            }
            is Transcript.Final -> {
                val hadSpeechBurst: Boolean; val speakingElapsed: UInt?
                synchronized(stateLock) {
                    // Read and reset together, so the next utterance starts a fresh burst even if
                    // this final turns out empty.
                    hadSpeechBurst = speechBurstStartMs != 0L
                    speechBurstStartMs = 0L
                    speakingElapsed = if (speakingStartMs > 0L) clampToUInt(nowMs() - speakingStartMs) else null
                }
                // An empty final still ends the burst above but feeds nothing.
                val trimmed = transcript.text.trim(); if (trimmed.isEmpty()) return
                // A closing phrase ends the conversation even during a reply — checked ahead of
                // the barge-in classifier.
                if (isEndIntent(trimmed)) {
                    log("end intent: \"${clip(trimmed)}\"")
                    dispatchEndTool(trimmed)
                    return
                }
                // Finals-only barge-in fallback: a reply is underway and this final never saw
                // partials — gate it like a partial after the fact.
                if (!hadSpeechBurst) {
                    // Reads the loop state without feeding an event; the state only decides
                    // whether to classify.
                    val st = synchronized(machineLock) { loop.state() }
                    if (st == ConversationState.THINKING || st == ConversationState.SPEAKING) {
                        val words = trimmed.split(" ").size
                        // Estimated burst: ~320ms per word, capped at 5s.
                        val est = minOf(5000, words * 320).toUInt()
                        val obs = SpeechObservation(
                            durationMs = est, wordCount = words.toUInt(),
                            agentSpeakingElapsedMs = if (st == ConversationState.SPEAKING) speakingElapsed else null,
                        )
                        if (classifier.classify(obs) == InterruptionVerdict.INTERRUPT) {
                            log("finals-only barge-in: \"${clip(trimmed)}\" est=${words * 320}ms → interrupt")
                            feed(ConversationEvent.SpeechStarted) // interrupt; the utterance restarts below
                        } else {
                            log("finals-only final (ignored by classifier): \"${clip(trimmed)}\"")
                        }
                    }
                }
                // Turn timing restarts before the transcript is fed, so the traces measure from
                // this final.
                synchronized(stateLock) {
                    turnStartMs = nowMs()
                    firstChunkLogged = false; firstAudioLogged = false
                }
                log("user: \"${clip(trimmed, 80)}\"")
                // Fed whether or not a barge-in was fed above.
                feed(ConversationEvent.TranscriptReady(trimmed))
            }
        }
    }

    // ---- loop execution ----

    internal fun feed(event: ConversationEvent) {
        val effects: List<ConversationEffect>; val state: ConversationState
        // The state is read in the same lock as handle, so the log shows the state this event
        // produced even if another thread feeds right after.
        synchronized(machineLock) { effects = loop.handle(event); state = loop.state() }
        // Mid-reply events are hot (per-sentence chunks, per-segment completions) and aren't
        // logged; every other transition is.
        if (event !is ConversationEvent.ReplyChunk && event !is ConversationEvent.SpeechCompleted) {
            log("machine: ${eventName(event)} → $state")
        }
        // Effects run in order on the calling thread; BeginInference and Speak launch coroutines
        // that later call feed again.
        effects.forEach { execute(it) }
    }

    // Runs one loop effect, taking stateLock only around the fields it touches.
    private fun execute(effect: ConversationEffect) {
        when (effect) {
            // Transcription is already streaming from the ears collector.
            ConversationEffect.Transcribe -> Unit
            is ConversationEffect.BeginInference -> beginInference(effect.text)
            ConversationEffect.CancelInference -> {
                // The generation is bumped before the job is cancelled, so a chunk already in
                // flight fails isLiveGeneration even before the job stops.
                synchronized(stateLock) { inferenceGen++ }; inferenceJob?.cancel(); log("inference cancelled")
            }
            is ConversationEffect.Speak -> enqueueSpeak(effect.text)
            ConversationEffect.CancelSpeech -> {
                // Clearing pumpRunning lets the next Speak start a new pump, and zeroing
                // speakingStartMs stops classification from treating the agent as speaking.
                synchronized(stateLock) { speechQueue.clear(); pumpRunning = false; speakingStartMs = 0L }
                speakPump?.cancel(); endAudio(); log("speech cancelled")
                // Launched, so execute does not wait on the platform voice's cancellation.
                scope.launch { audio.cancelSpeak() }
                // Synthesizer-side cancel + drop the audio already queued for the glasses.
                voiceSynth?.let {
                    scope.launch { it.cancel() }
                    transport.cancelOutgoingAudio()
                }
            }
            is ConversationEffect.ScheduleTimer -> synchronized(stateLock) {
                // Cancels any existing job for this key, so at most one job per timer key is
                // tracked.
                timers[effect.timer]?.cancel()
                timers[effect.timer] = scope.launch(block = ExecuteTimer(effect, this))
            }
            is ConversationEffect.CancelTimer -> synchronized(stateLock) { timers.remove(effect.timer)?.cancel() }
            ConversationEffect.RequestSleep -> {
                log("silence timeout → sleep")
                // The host decides what sleep means; nothing here stops the session.
                onSilenceTimeout()
            }
        }
    }

    // Records the user turn, snapshots instructions and tools, and claims a new generation before
    // launching the brain.
    private fun beginInference(text: String) {
        onAssistantEvent(AssistantEvent.UserSpoke(text)); appendHistoryLocked(Turn.UserText(text, nowMs()))
        val instructions = composedInstructions(); val tools = brainTools()
        val gen = synchronized(stateLock) { inferenceGen += 1; inferenceGen }
        inferenceJob = scope.launch {
            try {
                // Arguments in order: instructions, user text, tools, tool runner, tool-call
                // notifier, an ignored callback, chunk sink and stats sink. Each chunk is fed as
                // ReplyChunk only while its generation is still current.
                val reply = brain.runTurn(
                    instructions, text, tools,
                    { name, args -> runTool(name, args) },
                    { name, args -> emitToolCalled(name, args) },
                    { _, _ -> },
                    { chunk -> if (isLiveGeneration(gen)) { traceFirstChunk(); feed(ConversationEvent.ReplyChunk(chunk)) } },
                    { stats -> logBrainStats(stats) },
                )
                // A cancelled or superseded turn neither finishes nor lands in history.
                if (!isActive || !isLiveGeneration(gen)) return@launch
                // A null or empty reply still feeds ReplyFinished but adds nothing to history or
                // events.
                if (reply.isNullOrEmpty()) {
                    log("reply: silent")
                    feed(ConversationEvent.ReplyFinished)
                } else {
                    log("reply: \"${clip(reply, 140)}\"")
                    onAssistantEvent(AssistantEvent.AssistantSpoke(reply)); appendHistoryLocked(Turn.AssistantText(reply, nowMs()))
                    // traceTurnDone clears turnStartMs, so later traces in this turn log nothing.
                    traceTurnDone(); feed(ConversationEvent.ReplyFinished)
                }
            } catch (c: CancellationException) { throw c }
            catch (t: Throwable) {
                // Cancellation is rethrown above, so it never becomes an apology; a failure from a
                // stale generation is dropped without a word.
                if (!isLiveGeneration(gen)) return@launch
                log("inference error: $t")
                // Emit the error (or model-availability) event and speak the refusal or a
                // generic apology; the spoken text is the turn's reply, so it lands in history.
                val asr = asAssistantErrorEvent(t)
                onAssistantEvent(asr)
                // Example: under auto routing, a LocalModelRequirement with reason NotDownloaded
                // speaks the not-ready sentence, while a plain exception with no spoken message
                // speaks the generic apology.
                val apology = spokenRefusal(t) ?: "Sorry, I ran into a problem."
                onAssistantEvent(AssistantEvent.AssistantSpoke(apology))
                appendHistoryLocked(Turn.AssistantText(apology, nowMs()))
                // The apology takes the same chunk-then-finish path as a model reply, so the pump
                // queues and speaks it.
                feed(ConversationEvent.ReplyChunk(apology)); feed(ConversationEvent.ReplyFinished)
            }
        }
    }

    /** Logs the brain's generation stats (prefill vs decode, plus prefix cache reuse).
     */
    private fun logBrainStats(s: LocalBrainStats) {
        // Zero decode time reports 0.0 tokens per second instead of dividing. Example: 48 tokens
        // in 1.6s gives 30.0 tok/s.
        val tps = if (s.generateSeconds > 0) s.generationTokens.toDouble() / s.generateSeconds else 0.0
        log("gen: prefill %.2fs (%d tok, reused %d, %s), decode %.2fs (%d tok, %.1f tok/s)"
            .format(s.promptSeconds, s.promptTokens, s.cacheReusedTokens,
                s.cacheDisposition.ifEmpty { "?" }, s.generateSeconds, s.generationTokens, tps))
    }

    private fun beginAudio() {
        // Only the false-to-true edge emits AssistantAudioStarted, so calling this for every PCM
        // chunk is harmless.
        val rose = synchronized(stateLock) { if (audioActive) false else { audioActive = true; true } }
        if (rose) onAssistantEvent(AssistantEvent.AssistantAudioStarted)
    }
    private fun endAudio() {
        // Only the true-to-false edge emits AssistantAudioFinished, so repeat calls from the stop
        // and cancel paths emit nothing.
        val fell = synchronized(stateLock) { val was = audioActive; audioActive = false; was }
        if (fell) onAssistantEvent(AssistantEvent.AssistantAudioFinished)
    }

    /** The single FIFO speak pump: enqueue one segment, drain one at a time; SpeechCompleted fires
     *  after each segment. */
    private fun enqueueSpeak(text: String) {
        // The add and the pump check happen in one locked step, so a segment added mid-drain is
        // picked up by the running pump instead of starting a second one. speakingStartMs marks
        // the first segment of a run.
        val startPump = synchronized(stateLock) {
            speechQueue.add(text); val go = !pumpRunning
            if (go) { pumpRunning = true; speakingStartMs = nowMs() }
            go
        }
        // Called for every segment, but it logs only once per turn.
        traceFirstAudio()
        if (!startPump) return
        speakPump = scope.launch {
            // SpeechCompleted for a segment is fed at the top of the next pass, behind an isActive
            // check, so a cancelled pump never reports completing the segment it was on. The last
            // segment's completion is fed before the drain exits and calls endAudio.
            var justFinished = false
            while (true) {
                if (justFinished) {
                    if (!isActive) return@launch
                    feed(ConversationEvent.SpeechCompleted); justFinished = false
                }
                if (!isActive) return@launch
                // An empty queue ends the drain under the lock, so an enqueue that races with this
                // sees pumpRunning false and starts a new pump.
                val next = synchronized(stateLock) {
                    if (speechQueue.isEmpty()) { pumpRunning = false; speakingStartMs = 0L; null }
                    else speechQueue.removeFirst()
                } ?: break
                speakSegment(next)
                justFinished = true
            }
            // The isActive returns skip this, leaving endAudio to the cancel paths.
            endAudio()
        }
    }

    /** Speaks one segment: a ready local voice synthesizes it, streaming PCM chunks to the
     *  glasses, then the call waits out the estimated playback remainder. Without a ready
     *  synthesizer, or when synthesis fails, the system voice speaks the segment. */
    private suspend fun speakSegment(segment: String) {
        val synth = voiceSynth
        if (synth != null && synth.isReady()) {
            log("mouth: kokoro segment begin (${segment.length} chars)")
            val segStart = nowMs()
            // Each PCM chunk raises the audio flag and goes to the transport with its sample rate;
            // a null result means synthesis failed.
            val seconds = synth.synthesize(segment) { pcm, sampleRate ->
                beginAudio()
                transport.sendOutgoingAudioChunk(sampleRate, pcm)
            }
            log("mouth: kokoro synth returned ${seconds?.let { "%.2fs audio".format(it) } ?: "null"} in ${nowMs() - segStart}ms")
            if (seconds != null) {
                // Keep the pump busy until the clip's estimated playback is over, net of the
                // synthesis time already spent.
                val segMs = nowMs() - segStart
                // Example: a clip reported as 3.0s that took 1200ms to synthesize passes 3.0 and
                // 1200 to the helper; a non-positive result skips the wait.
                val remainMs = speakPlaybackRemainderMs(seconds, segMs)
                if (remainMs > 0L) kotlinx.coroutines.delay(remainMs)
                log("mouth: kokoro segment done")
                return
            }
            // A null result after cancellation returns here instead of replaying the segment on
            // the platform voice.
            if (!currentCoroutineContext().isActive) return
            log("kokoro synthesis failed — system voice fallback for segment")
        }
        beginAudio()
        // Reached both without a ready synthesizer and after failed synthesis; beginAudio above
        // marks the span because no PCM chunks flow on this path.
        val spoke = audio.speak(segment)
        log("mouth: speak returned $spoke")
    }

    private fun brainTools(): List<LocalBrainTool> {
        // App tools pass their schema as text; a tool without a schema passes null.
        val app = config.tools.map { LocalBrainTool(it.name, it.description, it.schema?.toString()) }
        if (!config.includeDeviceInfoTool) return app
        // The built-in device-info tool is appended last and has no schema.
        return app + LocalBrainTool(deviceInfoToolName(), deviceInfoToolDescription(), null)
    }

    private fun glassesStateLine(): String {
        // A host-supplied line takes precedence; otherwise one is built from the transport.
        glassesState?.invoke()?.let { return it }
        // Without the host's supplier: the transport's device, its capability profile, no card shown.
        val dcap = transport.isDisplayCapable
        // A missing vendor or model id falls back to a default; the model default depends on
        // whether the transport can display.
        val vendorId = transport.currentVendorId() ?: GlassesVendor.META.wireId
        val modelId = transport.currentDeviceModelId() ?: if (dcap) "rayban_display" else "rayban_meta"
        val prof = deviceCapabilityProfile(vendorId, modelId, dcap)
        return glassesStateContextLine(vendorId, modelId, prof.camera, prof.microphone, prof.speaker, dcap, false, null)
    }

    /** @return the tool's output text, or its error message. */
    internal suspend fun runTool(name: String, argsJson: String): String {
        // The device-info tool is answered inline. It is not run on the tool dispatcher, timed or
        // recorded in history, and it emits no result event.
        if (name == deviceInfoToolName()) {
            val line = glassesStateLine()
            log("tool result: ${deviceInfoToolName()} (built-in) → \"${clip(line, 80)}\"")
            return line
        }
        // An unknown name returns a plain string to the brain, with no history entry or event.
        val tool = config.tools.firstOrNull { it.name == name }
            ?: return "unknown tool"
        // Each run gets a fresh id, while the ToolCalled event carries a fixed pending id, so call
        // and result events do not share an id.
        val callId = "local_call_${UUID.randomUUID()}"
        val args = parseArgs(argsJson)
        val startNs = System.nanoTime()
        // A throwing tool becomes an error result instead of unwinding the turn.
        var output: String; var isError: Boolean
        try {
            // Runs on toolDispatcher, which defaults to the IO dispatcher.
            val result = withContext(toolDispatcher, RunToolOutput(tool, args))
            when (result) {
                is ToolResult.Ok -> { output = result.output; isError = false }
                is ToolResult.Err -> { output = result.message; isError = true }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            output = "tool threw: $t"; isError = true
        }
        // Nanoseconds to whole milliseconds, truncated.
        val duration = (System.nanoTime() - startNs) / 1_000_000
        log("tool result: $name ${if (isError) "ERROR " else ""}(${duration}ms) → \"${clip(output, 100)}\"")
        // Invocation and return are appended after the run, each with its own timestamp, and share
        // callId so they pair up.
        appendHistoryLocked(Turn.ToolInvocation(name, callId, argsJson, nowMs()))
        appendHistoryLocked(Turn.ToolReturn(callId, output, nowMs()))
        onAssistantEvent(AssistantEvent.ToolResultEvent(callId, name, output, isError, duration))
        return output
    }

    /** Emitted when the brain calls a tool, before it runs; [runTool] emits the result event.
     */
    private fun emitToolCalled(name: String, argsJson: String) {
        log("tool called: $name ${clip(argsJson, 100)}")
        // Arguments that fail to parse appear as an empty object.
        onAssistantEvent(AssistantEvent.ToolCalled(name, parseArgs(argsJson), "local_call_pending"))
    }

    private fun parseArgs(argsJson: String): JsonObject =
        runCatching { json.parseToJsonElement(argsJson).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    // ---- end-intent ----

    /** Exact-normalized match plus a substring tier, skipped when the utterance contains a negation. */
    private fun isEndIntent(text: String): Boolean {
        val n = normalizePhrase(text); if (n.isEmpty()) return false
        // Host sleep phrases are normalized the same way, so their case and punctuation do not
        // matter.
        if (config.sleepPhrases.any { normalizePhrase(it) == n }) return true
        if (n in DEFAULT_END_PHRASES) return true
        // Padding both sides with spaces makes this a whole-word check: "not" matches, but
        // "nothing" does not.
        val negated = listOf("dont", "not", "never").any { (" $n ").contains(" $it ") }
        if (!negated && END_REQUEST_SUBSTRINGS.any { n.contains(it) }) return true
        return false
    }

    // The utterance is recorded as a user turn even when no end tool is configured; in that case
    // nothing else happens, and this final never reaches the loop.
    private fun dispatchEndTool(utterance: String) {
        onAssistantEvent(AssistantEvent.UserSpoke(utterance)); appendHistoryLocked(Turn.UserText(utterance, nowMs()))
        val tool = config.tools.firstOrNull { it.name == endConversationToolName() } ?: return
        // Launched, so onTranscript returns without waiting on the tool.
        scope.launch(block = DispatchEndTool(tool))
    }

    // Bypasses the brain: the text is recorded as the assistant's turn and handed to the loop as a
    // speak request.
    override suspend fun say(text: String) {
        if (!isConnected()) return
        onAssistantEvent(AssistantEvent.AssistantSpoke(text)); appendHistoryLocked(Turn.AssistantText(text, nowMs()))
        feed(ConversationEvent.SpeakRequested(text))
    }

    /** Compose a greeting aware of the instructions and tools, within a budget; a cold brain
     *  or a missed budget falls back to the canned greeting.
     */
    override suspend fun greet(prompt: String?) {
        if (!isConnected()) return
        val t0 = nowMs()
        val instructions = composedInstructions(); val tools = brainTools()
        val warmed = synchronized(stateLock) { brainWarmed }
        // Warm not finished yet — don't spend the wake turn composing; the canned ack covers the gap.
        if (!warmed) log("greeting: brain still warming — instant canned ack")
        var modelRequired: AssistantEvent.LocalModelRequired? = null
        // Composition is tried only on a warmed brain and is abandoned after GREETING_BUDGET_MS; a
        // timeout or a failure leaves composed null.
        val composed: String? = if (!warmed) null else withTimeoutOrNull(GREETING_BUDGET_MS) {
            runCatching { brain.composeGreeting(instructions, prompt, tools) }
                .onFailure { t ->
                    // A model-availability failure is kept so its refusal can serve as the greeting.
                    if (t !is CancellationException) {
                        // Only a model-availability failure is kept; any other error falls back as
                        // a timeout does.
                        modelRequired = asAssistantErrorEvent(t) as? AssistantEvent.LocalModelRequired
                    }
                }
                .getOrNull()
        }
        // Logged for timeouts and for failures other than model availability.
        if (composed == null && modelRequired == null && warmed) {
            log("greeting budget hit (${GREETING_BUDGET_MS}ms) — canned ack while the model warms")
        }
        // Precedence of the spoken text: a non-blank requirement message, then the composed
        // greeting, then config.fallbackGreeting, then the built-in hello.
        modelRequired?.let {
            onAssistantEvent(it)
            log("greeting: ${it.reason} for ${it.modelId} — refusal serves as the wake ack")
        }
        // On a requirement the spoken refusal is the conversation's opener.
        val text = modelRequired?.spokenMessage?.takeIf { it.isNotBlank() }
            ?: composed ?: config.fallbackGreeting ?: "Hi — how can I help?"
        log("greeting composed in ${nowMs() - t0}ms: \"${clip(text, 80)}\"")
        onAssistantEvent(AssistantEvent.AssistantSpoke(text)); appendHistoryLocked(Turn.AssistantText(text, nowMs()))
        // Goes through the loop as say does, so the greeting is spoken by the same pump.
        feed(ConversationEvent.SpeakRequested(text))
    }

    // Unsupported inputs are reported as error events.
    override suspend fun includeImage(uri: String, prompt: String?) {
        // Reported as an event rather than thrown, so the session carries on.
        onAssistantEvent(AssistantEvent.Error("vision_unsupported", "The local model on this device doesn't support images yet."))
    }
    override suspend fun sendVideoFrame(frame: ByteArray, mimeType: String) {
        onAssistantEvent(AssistantEvent.Error("video_input_unsupported", "local tier has no video input"))
    }
    // No-ops on the local tier.
    override suspend fun injectSystemContext(text: String) = Unit
    override suspend fun setReasoningEffort(effort: ReasoningEffort) = Unit
    override suspend fun setVoice(voice: String) = Unit
    override suspend fun setModel(model: String) = Unit

    /** Instructions are read at turn time, so an update applies from the next turn. */
    override suspend fun updateInstructions(instructions: String) {
        synchronized(stateLock) { currentInstructions = instructions }
    }

    // Same teardown as the CancelSpeech effect, but awaited inline and without feeding the loop
    // any event.
    override suspend fun cancelSpeak() {
        synchronized(stateLock) { speechQueue.clear(); pumpRunning = false; speakingStartMs = 0L }
        speakPump?.cancel(); endAudio(); audio.cancelSpeak()
        val synth = voiceSynth ?: return
        // Synthesizer cancel and dropping queued outgoing audio happen only when a local voice is
        // configured.
        synth.cancel(); transport.cancelOutgoingAudio()
    }

    // Returns a new list of at most limit newest turns; zero or a negative limit gives an empty
    // list.
    override fun conversationHistory(limit: Int): List<Turn> = synchronized(stateLock) {
        if (limit <= 0) emptyList() else history.takeLast(limit)
    }
    override fun clearHistory() {
        // The brain's own context is cleared too, detached.
        synchronized(stateLock) { history.clear() }
        scope.launch { brain.clearHistory() }
    }
    // Applies the same historyCap trimming as internal appends.
    override fun appendHistory(turn: Turn) = appendHistoryLocked(turn)

    override fun replaceHistory(turns: List<Turn>) {
        synchronized(stateLock) {
            // Keeps only the newest historyCap turns of the replacement; the brain is not told.
            history.clear(); history.addAll(turns.takeLast(config.historyCap))
        }
    }

    // ---- helpers ----

    private fun isConnected() = synchronized(stateLock) { connected }

    // Joins, with a blank line between parts: the conduct floor if enabled, the developer
    // instructions or the defaults when those are blank, and the device-info note when that tool
    // is on and the note is non-empty.
    private fun composedInstructions(): String {
        val developer = synchronized(stateLock) { currentInstructions }.trim()
        val parts = mutableListOf<String>()
        if (config.localConductFloor) parts.add(localConductFloor())
        parts.add(developer.ifEmpty { localDefaultInstructions() })
        if (config.includeDeviceInfoTool) {
            val note = config.deviceInfoNote ?: defaultDeviceInfoNote()
            if (note.isNotEmpty()) parts.add(note)
        }
        return parts.joinToString("\n\n")
    }

    // Drops the oldest turns until the cap holds; a cap of zero leaves history empty.
    private fun appendHistoryLocked(turn: Turn) = synchronized(stateLock) {
        history.add(turn)
        while (history.size > config.historyCap) history.removeAt(0)
    }

    private fun isLiveGeneration(gen: Long) = synchronized(stateLock) { gen == inferenceGen }

    // First-chunk/first-audio ms marks for the turn-flow traces.
    private fun traceFirstChunk() {
        // The start is read and the latch set in one lock; the latch is set whether or not a line
        // is logged.
        val start: Long; val should = synchronized(stateLock) { start = turnStartMs; (!firstChunkLogged && start > 0L).also { firstChunkLogged = true } }
        if (should) log("first sentence ready +${nowMs() - start}ms")
    }
    private fun traceFirstAudio() {
        val start: Long; val should = synchronized(stateLock) { start = turnStartMs; (!firstAudioLogged && start > 0L).also { firstAudioLogged = true } }
        if (should) log("first audio starts +${nowMs() - start}ms")
    }
    private fun traceTurnDone() {
        // Clears the start, so a second finish in the same turn logs nothing.
        val start = synchronized(stateLock) { val s = turnStartMs; turnStartMs = 0L; s }
        if (start > 0L) log("generation done +${nowMs() - start}ms")
    }

    /** Spoken text for a brain error; under auto routing, model-availability failures get
     *  device-specific wording. */
    private fun spokenRefusal(t: Throwable): String? {
        val spoken = (t as? SpeakableBrainError)?.spokenMessage
        // Outside auto routing, the error's own spoken message, possibly null, is used unchanged.
        if (!viaAuto) return spoken
        val reason = (t as? LocalModelRequirement)?.requirementReason ?: return spoken
        return when (reason) {
            LocalModelRequirement.Reason.DoesNotFit ->
                "This phone doesn't have enough free memory for the local model right now."
            LocalModelRequirement.Reason.NotDownloaded ->
                "The local model isn't ready on this phone yet."
        }
    }

    private fun asAssistantErrorEvent(t: Throwable): AssistantEvent =
        if (t is LocalModelRequirement) {
            // Without refusal text the event carries an empty message, which greet skips as blank.
            AssistantEvent.LocalModelRequired(t.modelId, t.requirementReason, spokenRefusal(t) ?: "")
        } else {
            AssistantEvent.Error("inference", t.toString())
        }

    private fun log(message: String) { Log.i(TAG, message) }

    private companion object {
        const val TAG = "LocalRealtime"
        /**
         * Greeting composition budget; once it passes, the canned greeting is spoken.
         */
        const val GREETING_BUDGET_MS = 2_500L


        // Exact-normalized local defaults.
        val DEFAULT_END_PHRASES = setOf(
            "goodbye", "bye", "bye bye", "thanks im done", "im done", "thats all",
            "thats all for now", "see you later", "im good", "thank you goodbye", "thanks bye", "stop",
        )
        /**
         * Matched as substrings of the normalized utterance, so they must already be lowercase and
         * free of punctuation.
         */
        val END_REQUEST_SUBSTRINGS = listOf(
            "end this conversation", "end the conversation", "stop this conversation",
            "stop the conversation", "end this chat", "end the chat", "stop listening", "go to sleep",
        )

        /**
         * Example: a 50-character string with the default max gives its first 40 characters plus
         * an ellipsis.
         */
        fun clip(s: String, max: Int = 40): String = if (s.length <= max) s else s.take(max) + "…"
        /**
         * Negative differences become 0, for example when the clock steps back between reads.
         */
        fun clampToUInt(v: Long): UInt = v.coerceIn(0, UInt.MAX_VALUE.toLong()).toUInt()

        // Lowercase, keep only ASCII letters, digits and spaces, collapse runs of spaces.
        fun normalizePhrase(s: String): String =
            s.lowercase().replace(Regex("[^a-z0-9 ]"), "").trim().replace(Regex(" +"), " ")

        /**
         * Names used only in feed's machine log line.
         */
        fun eventName(event: ConversationEvent): String = when (event) {
            ConversationEvent.Start -> "start"
            ConversationEvent.Stop -> "stop"
            ConversationEvent.SpeechStarted -> "speechStarted"
            ConversationEvent.UtteranceFinished -> "utteranceFinished"
            is ConversationEvent.TranscriptReady -> "transcriptReady"
            is ConversationEvent.ReplyReady -> "replyReady"
            ConversationEvent.ReplySilent -> "replySilent"
            is ConversationEvent.ReplyChunk -> "replyChunk"
            ConversationEvent.ReplyFinished -> "replyFinished"
            ConversationEvent.SpeechCompleted -> "speechCompleted"
            is ConversationEvent.SpeakRequested -> "speakRequested"
            is ConversationEvent.TimerFired -> "timerFired"
        }
    }
}
