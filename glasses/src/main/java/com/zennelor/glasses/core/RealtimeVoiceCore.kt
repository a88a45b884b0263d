/*
 * Wraps a native realtime voice core object held through a JNA Pointer and forwards each Kotlin
 * method to a matching native function. A reference counter starts at 1 for the owner.
 * callWithPointer raises it for the length of each call and lowers it afterwards, and destroy
 * drops the owner's share exactly once. The native object is freed through the registered
 * cleanable only when the count reaches zero. Each synchronous method converts its arguments with
 * FfiConverter objects and runs the native call inside uniffiRustCall with a status value, while
 * connect starts a native future and awaits it through uniffiRustCallAsync.
 */
package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// Kotlin handle to the native realtime voice core; every call is forwarded
// through the FFI while a reference count keeps the native object alive.
open class RealtimeVoiceCore: Disposable, AutoCloseable, RealtimeVoiceCoreInterface
{
    // Keeps the given pointer and registers this instance with UniffiLib.CLEANER. The clean action
    // holds only the pointer, so running it frees the native object without touching this wrapper.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(noPointer: NoPointer) {
        // With a null pointer, the registered clean action does nothing, and uniffiClonePointer
        // fails its !! check, so every forwarded call on such an instance throws a
        // NullPointerException.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // The native constructor runs first, inside uniffiRustCall, with every collaborator and the
    // config converted for the FFI. The pointer it returns is passed to the Pointer constructor,
    // which registers the cleaner.
    constructor(`bridge`: WebSocketBridge, `audio`: RealtimeAudioSink, `tools`: RealtimeToolSink, `observer`: RealtimeObserver, `glasses`: GlassesStateSupplier, `compaction`: CompactionSink, `log`: LogSink, `clock`: Clock, `config`: RealtimeConfig) :
        this(
    uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_realtimevoicecore_new(
            FfiConverterTypeWebSocketBridge.lower(`bridge`),
            FfiConverterTypeRealtimeAudioSink.lower(`audio`),
            FfiConverterTypeRealtimeToolSink.lower(`tools`),
            FfiConverterTypeRealtimeObserver.lower(`observer`),
            FfiConverterTypeGlassesStateSupplier.lower(`glasses`),
            FfiConverterTypeCompactionSink.lower(`compaction`),
            FfiConverterTypeLogSink.lower(`log`),
            FfiConverterTypeClock.lower(`clock`),
            FfiConverterTypeRealtimeConfig.lower(`config`),
            status,
        )
    })

    /**
     * @suppress
     */
    protected val pointer: Pointer?

    /**
     * @suppress
     */
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes sure destroy gives up the owner's share of callCounter at most once, however many
    // times destroy or close are called.
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Counts the owner's reference plus each call in flight. For example, the owner and two
    // running calls give 3; destroy brings it to 2, and the second call to finish brings it to 0
    // and frees the native object.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This is reached only when no call is in flight at destroy time. Otherwise the
                // last finishing call in callWithPointer does the clean instead.
                cleanable.clean()
            }
        }
    }

    // Delegates to destroy, whose compareAndSet already makes a second close do nothing.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a cloned native pointer while holding one count on callCounter, so the
    // native object cannot be freed during the call. The count is returned even if block throws.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A count of 0 means destroy has already released the last reference and the object is
            // freed or being freed, so the call is refused rather than retried.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count that would
            // break the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer rather than the stored
            // pointer; each forwarded method passes that clone as its receiver argument.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this decrement is the one that
                // reaches zero, so the free happens here after the call has finished.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * For an instance built with NoPointer the pointer is null, and nothing is freed.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_realtimevoicecore(ptr, status)
                }
            }
        }
    }

    // Asks the native side for a clone of the stored pointer inside uniffiRustCall; this requires
    // a non-null pointer.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_realtimevoicecore(pointer!!, status)
        }
    }

    // Every synchronous method follows this shape: callWithPointer supplies the clone as it, the
    // arguments are lowered in declared order, and the native call runs inside uniffiRustCall with
    // its status value.
    override fun `appendHistory`(`turn`: RealtimeTurn)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_append_history(
                it,
                FfiConverterTypeRealtimeTurn.lower(`turn`),
                status,
            )
        }
    }
    

    // Takes no arguments besides the receiver; the native function's result is returned as the
    // expression value.
    override fun `cancelCompaction`()
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_cancel_compaction(
                it,
                status,
            )
        }
    }
    

    override fun `cancelSpeak`()
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_cancel_speak(
                it,
                status,
            )
        }
    }
    

    override fun `clearHistory`()
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_clear_history(
                it,
                status,
            )
        }
    }
    

    // callWithPointer only wraps creation of the native future, so the call count is already
    // released while the future is polled and awaited. The three lambdas poll, complete and free a
    // rust_buffer future, and the result is lifted to a nullable String.
    override suspend fun `connect`(`replay`: Boolean): String? {
        return uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_connect(
                    it,
                    FfiConverterBoolean.lower(`replay`),
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_zennelor_core_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalString.lift(it) },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    

    // The native call returns a serialized sequence that is lifted into a list of RealtimeTurn
    // after callWithPointer has returned, so the conversion runs with the count already released.
    override fun `conversationHistory`(`limit`: UInt): List<RealtimeTurn> {
        return FfiConverterSequenceTypeRealtimeTurn.lift(
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_conversation_history(
                it,
                FfiConverterUInt.lower(`limit`),
                status,
            )
        }
    })
    }
    

    override fun `disconnect`()
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_disconnect(
                it,
                status,
            )
        }
    }
    

    // A null prompt is passed through FfiConverterOptionalString rather than being replaced with a
    // default.
    override fun `greet`(`prompt`: kotlin.String?)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_greet(
                it,
                FfiConverterOptionalString.lower(`prompt`),
                status,
            )
        }
    }
    

    // The image URL is required and converted as a plain string, while the prompt may be null.
    override fun `includeImage`(`imageUrl`: kotlin.String, `prompt`: kotlin.String?)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_include_image(
                it,
                FfiConverterString.lower(`imageUrl`),
                FfiConverterOptionalString.lower(`prompt`),
                status,
            )
        }
    }
    

    override fun `injectSystemContext`(`text`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_inject_system_context(
                it,
                FfiConverterString.lower(`text`),
                status,
            )
        }
    }
    

    override fun `injectUserTurn`(`text`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_inject_user_turn(
                it,
                FfiConverterString.lower(`text`),
                status,
            )
        }
    }
    

    override fun `onClosed`()
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_on_closed(
                it,
                status,
            )
        }
    }
    

    // Both code and message are required strings, converted in that order.
    override fun `onFailure`(`code`: kotlin.String, `message`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_on_failure(
                it,
                FfiConverterString.lower(`code`),
                FfiConverterString.lower(`message`),
                status,
            )
        }
    }
    

    // The sample rate is passed as a separate Int, and the PCM bytes are lowered as a whole byte
    // array in one native call.
    override fun `onMicAudio`(`sampleRate`: kotlin.Int, `pcm`: kotlin.ByteArray)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_on_mic_audio(
                it,
                FfiConverterInt.lower(`sampleRate`),
                FfiConverterByteArray.lower(`pcm`),
                status,
            )
        }
    }
    

    override fun `onOpen`()
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_on_open(
                it,
                status,
            )
        }
    }
    

    override fun `onText`(`text`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_on_text(
                it,
                FfiConverterString.lower(`text`),
                status,
            )
        }
    }
    

    // The whole list is lowered as one sequence by FfiConverterSequenceTypeRealtimeTurn, the same
    // converter that conversationHistory uses to lift its result.
    override fun `replaceHistory`(`turns`: List<RealtimeTurn>)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_replace_history(
                it,
                FfiConverterSequenceTypeRealtimeTurn.lower(`turns`),
                status,
            )
        }
    }
    

    override fun `say`(`text`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_say(
                it,
                FfiConverterString.lower(`text`),
                status,
            )
        }
    }
    

    // The frame bytes and their MIME type string go across together in one native call.
    override fun `sendVideoFrame`(`frame`: kotlin.ByteArray, `mimeType`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_send_video_frame(
                it,
                FfiConverterByteArray.lower(`frame`),
                FfiConverterString.lower(`mimeType`),
                status,
            )
        }
    }
    

    // The flag is lowered with FfiConverterBoolean, the same converter connect uses for replay.
    override fun `setAudioLevelsEnabled`(`enabled`: kotlin.Boolean)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_set_audio_levels_enabled(
                it,
                FfiConverterBoolean.lower(`enabled`),
                status,
            )
        }
    }
    

    // A null preamble is allowed and is passed through FfiConverterOptionalString.
    override fun `setMemoryPreamble`(`preamble`: kotlin.String?)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_set_memory_preamble(
                it,
                FfiConverterOptionalString.lower(`preamble`),
                status,
            )
        }
    }
    

    override fun `setModel`(`model`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_set_model(
                it,
                FfiConverterString.lower(`model`),
                status,
            )
        }
    }
    

    // The effort value is passed as a plain string, unchecked on this side.
    override fun `setReasoningEffort`(`effortWire`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_set_reasoning_effort(
                it,
                FfiConverterString.lower(`effortWire`),
                status,
            )
        }
    }
    

    override fun `setVoice`(`voice`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_set_voice(
                it,
                FfiConverterString.lower(`voice`),
                status,
            )
        }
    }
    

    override fun `submitCompacted`(`summaryText`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_submit_compacted(
                it,
                FfiConverterString.lower(`summaryText`),
                status,
            )
        }
    }
    

    // The five values are lowered in declared order, with isError as a Boolean and durationMs as a
    // Long.
    override fun `submitToolResult`(`callId`: kotlin.String, `name`: kotlin.String, `output`: kotlin.String, `isError`: kotlin.Boolean, `durationMs`: kotlin.Long)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_submit_tool_result(
                it,
                FfiConverterString.lower(`callId`),
                FfiConverterString.lower(`name`),
                FfiConverterString.lower(`output`),
                FfiConverterBoolean.lower(`isError`),
                FfiConverterLong.lower(`durationMs`),
                status,
            )
        }
    }
    

    // Same forwarding shape as the other single-string setters, with the text lowered through
    // FfiConverterString.
    override fun `updateInstructions`(`instructions`: kotlin.String)
        = 
    callWithPointer {
        uniffiRustCall { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_realtimevoicecore_update_instructions(
                it,
                FfiConverterString.lower(`instructions`),
                status,
            )
        }
    }
    

    companion object
}
