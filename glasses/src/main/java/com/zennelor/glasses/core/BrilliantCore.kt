package com.zennelor.glasses.core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class BrilliantCore: Disposable, AutoCloseable, BrilliantCoreInterface
     {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // If destroy() is never called, the cleaner runs the free once this object becomes
        // unreachable.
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
        // The property was just set to null, so the clean action holds null and frees nothing when
        // run.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Create a new core bound to the given BLE bridge and observer.
     */
    constructor(`bridge`: BleBridge, `observer`: BrilliantObserver) :
        this(
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_constructor_brilliantcore_new(
        FfiConverterTypeBleBridge.lower(`bridge`),FfiConverterTypeBrilliantObserver.lower(`observer`),status)
})

    // Null only for objects built with NoPointer.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 to stand for the object's own reference, dropped by destroy(). Whichever of
    // destroy() or an in-flight call brings it to 0 runs the cleaner. For example, two calls in
    // flight make it 3, destroy() makes it 2, and the second call to finish reaches 0 and frees.
    private val callCounter: AtomicLong = AtomicLong(1)

    // After the first call, later calls do nothing, so the creation count of 1 is dropped only
    // once.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // destroy() is already guarded by compareAndSet. The lock only serialises close() calls on
    // this object.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the native object is already freed. The compare-and-set below only
            // succeeds from the value read here, so the count never climbs back up from zero.
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Checked before c + 1 so the increment cannot wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiClonePointer, not the stored pointer itself.
            return block(this.uniffiClonePointer())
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
            // Skips the native free when there is no pointer, as for NoPointer objects.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_free_brilliantcore(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        // Throws NullPointerException on an object built with NoPointer.
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_zennelor_core_fn_clone_brilliantcore(pointer!!, status)
        }
    }

    
    /**
     * Capture a still photo.
     */
    @Throws(BrilliantException::class)override fun `capturePhoto`(`resolution`: Resolution) =
        
    callWithPointer {
    // Native errors surface as BrilliantException. Methods using plain uniffiRustCall declare no
    // such exception.
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_capture_photo(
        it,
        FfiConverterTypeResolution.lower(`resolution`),status)
}
    }
    

        /**
     * Clear the display.
     */
    @Throws(BrilliantException::class)override fun `clearDisplay`() =
        
    callWithPointer {
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_clear_display(
        it,status)
}
    }
    

        /**
     * Tell the link to connect, optionally filtering devices by name.
     */
    override fun `connect`(`nameFilter`: kotlin.String?) =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_connect(
        it,
        FfiConverterOptionalString.lower(`nameFilter`),status)
}
    }
    

        /**
     * Currently-connected device, or `null` when there is none.
     */
    override fun `device`(): BrilliantDevice? =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_device(
        it,status)
}
    }.let {
        // Lifting happens after callWithPointer returns. Only the raw native call needs the
        // counter held.
        FfiConverterOptionalTypeBrilliantDevice.lift(it)
    }
    

        /**
     * Tell the link to tear down the active connection.
     */
    override fun `disconnect`() =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_disconnect(
        it,status)
}
    }
    

        /**
     * Link-side hook: called when a peripheral has been connected.
     */
    override fun `onConnected`(`info`: LinkInfo) =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_on_connected(
        it,
        FfiConverterTypeLinkInfo.lower(`info`),status)
}
    }
    

        /**
     * Link-side hook: called when the peripheral disconnects.
     */
    override fun `onDisconnected`() =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_on_disconnected(
        it,status)
}
    }
    

        /**
     * Link-side hook: called when a packet arrives from the glasses.
     */
    override fun `onPacket`(`packet`: kotlin.ByteArray) =
        
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_on_packet(
        it,
        FfiConverterByteArray.lower(`packet`),status)
}
    }
    

        /**
     * Send raw PCM audio to the glasses.
     */
    @Throws(BrilliantException::class)override fun `sendAudio`(`pcm`: kotlin.ByteArray) =
        
    callWithPointer {
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_send_audio(
        it,
        FfiConverterByteArray.lower(`pcm`),status)
}
    }
    

        /**
     * Send a Lua snippet to the glasses.
     */
    @Throws(BrilliantException::class)override fun `sendLua`(`source`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_send_lua(
        it,
        FfiConverterString.lower(`source`),status)
}
    }
    

        /**
     * Frame a wire message and deliver it to the glasses.
     */
    @Throws(BrilliantException::class)override fun `sendMessage`(`code`: kotlin.UByte, `payload`: kotlin.ByteArray) =
        
    callWithPointer {
    // The code is a single unsigned byte, 0 to 255.
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_send_message(
        it,
        FfiConverterUByte.lower(`code`),FfiConverterByteArray.lower(`payload`),status)
}
    }
    

        /**
     * Push a [DisplayNode] tree to the glasses.
     */
    @Throws(BrilliantException::class)override fun `showDisplay`(`root`: DisplayNode, `focusedId`: kotlin.String?): Rendered =
        
    callWithPointer {
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_show_display(
        it,
        FfiConverterTypeDisplayNode.lower(`root`),FfiConverterOptionalString.lower(`focusedId`),status)
}
    }.let {
        // Converts the returned value into a Rendered after the counter has been released.
        FfiConverterTypeRendered.lift(it)
    }
    

        /**
     * Start the glasses microphone at the given sample rate in kHz.
     */
    @Throws(BrilliantException::class)override fun `startMicrophone`(`sampleRateKhz`: kotlin.UByte) =
        
    callWithPointer {
    // The rate is one unsigned byte, so at most 255 kHz can be requested.
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_start_microphone(
        it,
        FfiConverterUByte.lower(`sampleRateKhz`),status)
}
    }
    

        /**
     * Stop the glasses microphone.
     */
    @Throws(BrilliantException::class)override fun `stopMicrophone`() =
        
    callWithPointer {
    uniffiRustCallWithError(BrilliantException) { status ->
    UniffiLib.INSTANCE.uniffi_zennelor_core_fn_method_brilliantcore_stop_microphone(
        it,status)
}
    }
    
    

    companion object {
    }

    
}
