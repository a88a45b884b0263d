package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.AudioClient
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.VoiceClient
import com.zennelor.glasses.core.assistant.AssistantClient
import com.zennelor.glasses.core.assistant.AssistantConfig
import com.zennelor.glasses.core.assistant.AssistantConfigBuilder
import com.zennelor.glasses.core.assistant.AssistantError
import com.zennelor.glasses.core.assistant.AssistantEvent
import com.zennelor.glasses.core.assistant.AssistantException
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantSession
import com.zennelor.glasses.core.assistant.AssistantState
import com.zennelor.glasses.core.assistant.normalized
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

/**
 * Session / singleton guard for the Assistant module.
 *
 * Only one session may be active at a time. A session claiming the slot
 * while another non-stopped session holds it gets an `AssistantException`
 * with `AssistantError.AlreadyActive`. Calling `stop()` clears the slot.
 */
class DefaultAssistantClient internal constructor(
    private val audio: AudioClient,
    private val voice: VoiceClient,
    private val transport: GlassesTransport,
    private val scope: CoroutineScope,
    private val debugInjectBus: SharedFlow<JsonObject>? = null,
    /**
     * Top-level event sink for assistant events.
     */
    private val onAssistantEvent: (AssistantEvent) -> Unit = {},
    private val onSessionStateChange: (AssistantState) -> Unit = {},
    private val liveConfigFetcher: suspend () -> LiveAssistantConfig? = { null },
    private val gatewayBacking: AssistantBacking? = null,
    /**
     * Returns a stringified snapshot of connected glasses hardware.
     * Null = no snapshot.
     */
    private val glassesState: (() -> String)? = null,
    /**
     * Dirty signal: fires when the glasses' underlying state changes.
     * Default null = no signal.
     */
    private val glassesStateChanges: Flow<Unit>? = null,
) : AssistantClient {

    // The mutex makes each claim's check-and-set atomic with respect to other claims and releases.
    // The AtomicReference lets stop() and activeSession read the slot without taking the lock.
    private val sessionMutex = Mutex()
    private val activeSessionRef = AtomicReference<DefaultAssistantSession?>(null)

    override suspend fun start(
        provider: AssistantProvider,
        block: AssistantConfigBuilder.() -> Unit
    ): AssistantSession {
        val builder = AssistantConfigBuilder().apply(block)
        val config = builder.build(provider.normalized())
        val session = createSessionInternal(config)
        // A Throwable from session.start() is reported as an Error event tagged "session_start".
        // Cancellation and an AlreadyActive refusal are rethrown; other failures are not.
        try {
            session.start()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            onAssistantEvent(
                AssistantEvent.Error(
                    "session_start",
                    t.message ?: "assistant.start() failed"
                )
            )
            if (t is AssistantException && t.error == AssistantError.AlreadyActive) throw t
        }
        // The session is returned even when its start failed for another reason.
        return session
    }

    override fun createSession(config: AssistantConfig): AssistantSession {
        // Normalizing here gives direct createSession callers the same provider form that start()
        // gets through build().
        val normalizedConfig = config.copy(provider = config.provider.normalized())
        return createSessionInternal(normalizedConfig)
    }

    // Each session gets its own SingletonGuard, but as an inner class every guard shares this
    // client's mutex and slot.
    private fun createSessionInternal(config: AssistantConfig): DefaultAssistantSession {
        return DefaultAssistantSession(
            config = config,
            audio = audio,
            voice = voice,
            transport = transport,
            debugInjectBus = debugInjectBus,
            scope = scope,
            onAssistantEvent = onAssistantEvent,
            onSessionStateChange = onSessionStateChange,
            singletonGuard = SingletonGuard(),
            configFetcher = liveConfigFetcher,
            gatewayBacking = gatewayBacking,
            glassesState = glassesState,
            glassesStateChanges = glassesStateChanges,
        )
    }

    override suspend fun stop() {
        val active = activeSessionRef.get() ?: return
        active.stop()
    }

    // This read is unlocked and may return a session whose state is already Stopped.
    override val activeSession: AssistantSession?
        get() = activeSessionRef.get()

    // ─── Singleton enforcement ────────────────────────────────────────────

    /** Sub-object captured by sessions to check / register singleton status. */
    internal inner class SingletonGuard {
        suspend fun claim(session: DefaultAssistantSession) {
            sessionMutex.withLock {
                val existing = activeSessionRef.get()
                // Claiming again with the same session is a no-op, and a Stopped session left in
                // the slot is silently replaced.
                if (existing != null && existing != session && existing.state.value != AssistantState.Stopped) {
                    // Surface as a Kotlin exception so the consumer can
                    // pattern-match on the AssistantError class.
                    throw AssistantException(
                        AssistantError.AlreadyActive,
                        "Another assistant session is already active. Call glasses.assistant.stop() first.",
                    )
                }
                activeSessionRef.set(session)
            }
        }

        suspend fun release(session: DefaultAssistantSession) {
            sessionMutex.withLock {
                // Only the current holder can clear the slot, so a late release from a replaced
                // session cannot evict the newer one.
                if (activeSessionRef.get() == session) {
                    activeSessionRef.set(null)
                }
            }
        }
    }
}
