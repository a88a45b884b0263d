/*
 * Mirrors a native table of three callback pointers whose memory layout follows the FieldOrder
 * list. play, cancelPlayback and uniffiFree must therefore stay in that order. The by-value
 * subclass and the copy method let one filled-in table be passed inline or duplicated.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("play", "cancelPlayback", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceRealtimeAudioSink (
    @JvmField internal var play: UniffiCallbackInterfaceRealtimeAudioSinkMethod0? = null,
    @JvmField internal var cancelPlayback: UniffiCallbackInterfaceRealtimeAudioSinkMethod1? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    internal class UniffiByValue(
        play: UniffiCallbackInterfaceRealtimeAudioSinkMethod0? = null,
        cancelPlayback: UniffiCallbackInterfaceRealtimeAudioSinkMethod1? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceRealtimeAudioSink(play, cancelPlayback, uniffiFree,), Structure.ByValue

   /**
    * Copies only the Kotlin fields; JNA moves them into native memory on its next write of this
    * structure.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRealtimeAudioSink) {
        play = other.play
        cancelPlayback = other.cancelPlayback
        uniffiFree = other.uniffiFree
    }

}
