/*
 * Turns runtime events, glasses connection states and simulator hints into Android log lines,
 * after first logging the transport choice. The constructor starts one collector coroutine per
 * input stream in the given scope, so each stream is read on its own and they run until that scope
 * is cancelled. Every handler formats a message, picks a level and passes both to line(). line()
 * compares the level with minLevel, which is fixed at construction, and then calls the matching
 * android.util.Log method.
 */
package com.zennelor.glasses.core

import android.util.Log
import com.zennelor.glasses.core.assistant.AssistantEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Consumes ``events`` and routes ``Log(level)`` (and toggle / connection
 *  / simulator observations) to ``android.util.Log`` at the configured
 *  level. Use ``logLevel`` to silence output; ``debug`` lowers the
 *  threshold to at most INFO.
 *
 *  The chosen transport and its selection source are logged once at
 *  construction. */
class LogcatEventSink(
    eventLogger: EventLogger,
    connectionState: Flow<GlassesState>,
    simulatorHint: Flow<SimulatorHint>,
    transportChosen: TransportChosen,
    transportSource: TransportSelectionSource,
    debug: Boolean,
    logLevel: LogLevel,
    scope: CoroutineScope,
) {
    /**
     * With debug set, a logLevel whose ordinal is above INFO's is replaced by INFO. A level at or
     * below INFO is kept, so debug never raises the threshold.
     */
    private val minLevel: LogLevel =
        if (debug && logLevel.ordinal > LogLevel.INFO.ordinal) LogLevel.INFO else logLevel

    init {
        // This runs after minLevel is initialized, because property initializers and init blocks
        // run in source order. Moving minLevel below this block would leave it unset when line()
        // reads it.
        line(LogLevel.INFO, "transport=$transportChosen (source=$transportSource)")
        // UNDISPATCHED starts collecting on the constructing thread up to the first suspension.
        // The subscription is therefore in place before the constructor returns, and the coroutine
        // resumes on Dispatchers.Default after that.
        scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            eventLogger.events.collect { ev -> onEvent(ev) }
        }
        scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            connectionState.collect { s -> onConnectionState(s) }
        }
        scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            simulatorHint.collect { h -> onSimulatorHint(h) }
        }
    }

    /** Log the [SimulatorHint] stream. A pairing-code prompt
     *  (``AwaitingPair``) is logged at INFO with the code, meaning the
     *  local probe did not answer; failures are logged at WARN. */
    private fun onSimulatorHint(hint: SimulatorHint) {
        // The pairing code is logged uppercased. Prompts, reconnects and retries log at INFO, and
        // every failure-type hint logs at WARN.
        when (hint) {
            is SimulatorHint.AwaitingPair ->
                line(
                    LogLevel.INFO,
                    "simulator: PAIRING CODE ${hint.code.uppercase()} — " +
                        "the local MCP probe did not answer, so this app could not auto-bind. " +
                        "Restart your MCP client to auto-bind, or attach it manually " +
                        "at zennelor.com/projects",
                )
            is SimulatorHint.AwaitingBrowser ->
                line(LogLevel.INFO, "simulator: awaiting browser — open ${hint.sessionUrl}")
            is SimulatorHint.BrowserMissing ->
                line(LogLevel.WARN, "simulator: browser not attached (${hint.reason})")
            is SimulatorHint.SessionExpired ->
                line(LogLevel.WARN, "simulator: session expired (${hint.reason})")
            is SimulatorHint.ProtocolMismatch ->
                line(LogLevel.WARN, "simulator: protocol mismatch — ${hint.detail}")
            // BrowserReconnected is a singleton, so it is matched by equality instead of an is
            // check.
            SimulatorHint.BrowserReconnected -> line(LogLevel.INFO, "simulator: browser reconnected")
            is SimulatorHint.HardwareUnavailable ->
                line(LogLevel.WARN, "simulator: hardware unavailable (${hint.reason})")
            is SimulatorHint.TransportRetrying ->
                line(LogLevel.INFO, "simulator: retrying connection (attempt ${hint.attempt}, next in ${hint.nextDelayMs} ms)")
        }
    }

    /**
     * Every connection state logs at INFO. A Disconnected state reports only the class name of its
     * cause, and the else branch reports any other state by its class name.
     */
    private fun onConnectionState(s: GlassesState) {
        when (s) {
            is GlassesState.Connecting -> line(LogLevel.INFO, "connection: connecting")
            is GlassesState.Active -> line(LogLevel.INFO, "connection: active")
            is GlassesState.Disconnected ->
                line(LogLevel.INFO, "connection: disconnected (${s.cause::class.simpleName})")
            else -> line(LogLevel.INFO, "connection: ${s::class.simpleName}")
        }
    }

    /**
     * Only RuntimeEvent.Log carries its own level. Assistant events other than errors and model
     * requirements log just their class name, and unrecognized utterances log at DEBUG with no
     * text.
     */
    private fun onEvent(ev: RuntimeEvent) {
        when (ev) {
            is RuntimeEvent.Log -> line(ev.level, ev.message)
            is RuntimeEvent.Assistant ->
                when (val e = ev.event) {
                    is AssistantEvent.Error ->
                        line(LogLevel.WARN, "assistant error [${e.kind}]: ${e.message}")
                    is AssistantEvent.LocalModelRequired ->
                        line(LogLevel.WARN, "assistant: local model required — ${e.modelId} (${e.reason})")
                    else -> line(LogLevel.INFO, "assistant: ${e::class.simpleName}")
                }
            is RuntimeEvent.ToggleChanged -> line(LogLevel.INFO, "toggle: ${ev.key}")
            is RuntimeEvent.CoexistenceWarning ->
                line(LogLevel.WARN, "coexistence: ${ev.blocked} blocked — ${ev.reason}")
            is RuntimeEvent.UnrecognizedUtterance -> line(LogLevel.DEBUG, "unrecognized utterance")
        }
    }

    private fun line(level: LogLevel, message: String) {
        // This is the only filter on output. A message whose level ordinal is below minLevel's is
        // dropped before any formatting reaches Log.
        if (level.ordinal < minLevel.ordinal) return
        when (level) {
            LogLevel.VERBOSE -> Log.v(TAG, message)
            LogLevel.DEBUG -> Log.d(TAG, message)
            LogLevel.INFO -> Log.i(TAG, message)
            LogLevel.WARN -> Log.w(TAG, message)
            LogLevel.ERROR -> Log.e(TAG, message)
        }
    }

    /**
     * Every line shares this one tag, so a single logcat tag filter shows all of this output.
     */
    private companion object {
        const val TAG = "Zennelor"
    }
}
