package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("UNUSED_PARAMETER")
open class InterruptionClassifier: Disposable, AutoCloseable, InterruptionClassifierInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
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

    // A classifier with the given thresholds.
    constructor(`config`: InterruptionConfig) :
        this(
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_interruptionclassifier_new(FfiConverterTypeInterruptionConfig.lower(`config`),status)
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
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_interruptionclassifier(ptr, status)
                }
            }
        }
    }

    
    fun uniffiClonePointer(): Pointer {
        // Throws NullPointerException for an object built with NoPointer, whose pointer is null.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_interruptionclassifier(pointer!!, status)
        }
    }


    override fun `classify`(`speech`: SpeechObservation): InterruptionVerdict =
        FfiConverterTypeInterruptionVerdict.lift(callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_interruptionclassifier_classify(it,FfiConverterTypeSpeechObservation.lower(`speech`),status)
}
    })

    companion object
}
