package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The conversation state machine, backed by a Rust object.
 *
 * Each call to [handle] feeds one [ConversationEvent] and returns the
 * [ConversationEffect]s the driving adapter should perform.
 */
@Suppress("ktlint")
public open class ConversationLoop :
    Disposable,
    AutoCloseable,
    ConversationLoopInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleaner frees the Rust object once this object becomes unreachable, even if
        // destroy() is never called.
        cleanable = UniffiLib.CLEANER.register(
            /* obj = */ this,
            /* cleaningAction = */ UniffiCleanAction(pointer)
        )
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With no pointer, the cleanup action does nothing, and any method call fails at pointer!!
        // in uniffiClonePointer.
        pointer = null
        cleanable = UniffiLib.CLEANER.register(
            /* obj = */ this,
            /* cleaningAction = */ UniffiCleanAction(pointer)
        )
    }

    constructor() :
        this(
            uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_conversationloop_new(_status)
            }
        )

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's own reference; it reaches 0 only after destroy() and after every
     * call in flight has finished.
     */
    private val callCounter = AtomicLong(1L)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of `1` given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Delegating to destroy() lets use { } free the Rust object, and repeated closes are ignored.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                // A count of 0 means the Rust object has been freed or is being freed, so no new
                // call may start.
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                // Refuse instead of wrapping around to a negative count.
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a cloned pointer, not the stored field.
            return block(uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_conversationloop(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer =
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_conversationloop(pointer!!, status)
        }

    open override fun handle(
        event: com.zennelor.glasses.core.ConversationEvent
    ): List<com.zennelor.glasses.core.ConversationEffect> =
        FfiConverterSequenceTypeConversationEffect.lift(
            callWithPointer {
                uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_conversationloop_handle(
                        it,
                        FfiConverterTypeConversationEvent.lower(event),
                        _status
                    )
                }
            }
        )

    override fun `setSilenceTimeoutMs`(`ms`: kotlin.UInt?) =
        callWithPointer {
            uniffiRustCall { _status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_conversationloop_set_silence_timeout_ms(
                    it,
                    FfiConverterOptionalUInt.lower(`ms`),
                    _status
                )
            }
        }

    open override fun state(): com.zennelor.glasses.core.ConversationState =
        FfiConverterTypeConversationState.lift(
            callWithPointer {
                uniffiRustCall { _status ->
                UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_conversationloop_state(
                        it,
                        _status
                    )
                }
            }
        )

    public companion object {
    }
}
