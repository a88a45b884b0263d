package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("UNUSED_PARAMETER")
open class VoiceCore: Disposable, AutoCloseable, VoiceCoreInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registers a native free that runs once this object becomes unreachable, if close or
        // destroy never ran; the action captures only the pointer.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Builds the native object from the three lowered observers and passes its pointer to the
    // primary constructor.
    constructor(`hintsObserver`: HintsObserver, `statsObserver`: StatsObserver, `dispatchObserver`: DispatchObserver) :
        this(
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_voicecore_new(FfiConverterTypeHintsObserver.lower(`hintsObserver`),FfiConverterTypeStatsObserver.lower(`statsObserver`),FfiConverterTypeDispatchObserver.lower(`dispatchObserver`),status)
})

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference; each call in progress adds 1, and the native
    // object is freed only when the count reaches 0.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Frees now only if no call is in progress; otherwise the last call to finish does
                // it.
                cleanable.clean()
            }
        }
    }

    // Same effect as destroy; calls after the first do nothing.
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
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // A static nested class rather than a closure, so the cleanable's action
    // holds no reference to `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_voicecore(ptr, status)
                }
            }
        }
    }

    
    fun uniffiClonePointer(): Pointer {
        // Throws NullPointerException for an object built with NoPointer, whose pointer is null.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_voicecore(pointer!!, status)
        }
    }

    override fun `cancelRegistration`(`id`: String) =
        callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_voicecore_cancel_registration(it,FfiConverterString.lower(`id`),status)
}
    }

    
    override fun `notifyHandlerFinished`(`id`: String) =
        callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_voicecore_notify_handler_finished(it,FfiConverterString.lower(`id`),status)
}
    }

    
    override fun `register`(`phrase`: String, `label`: String?, `stops`: List<String>, `hasHandler`: Boolean): String =
        FfiConverterString.lift(callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_voicecore_register(it,FfiConverterString.lower(`phrase`),FfiConverterOptionalString.lower(`label`),FfiConverterSequenceString.lower(`stops`),FfiConverterBoolean.lower(`hasHandler`),status)
}
    })

    
    override fun `reportFired`(`id`: String, `nowMs`: Long) =
        callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_voicecore_report_fired(it,FfiConverterString.lower(`id`),FfiConverterLong.lower(`nowMs`),status)
}
    }

    
    override fun `submitTranscript`(`isFinal`: Boolean, `text`: String, `nowMs`: Long) =
        callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_voicecore_submit_transcript(it,FfiConverterBoolean.lower(`isFinal`),FfiConverterString.lower(`text`),FfiConverterLong.lower(`nowMs`),status)
}
    }

    

    companion object
}
