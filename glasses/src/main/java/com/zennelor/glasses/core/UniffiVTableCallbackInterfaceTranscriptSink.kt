package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("onTranscript", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceTranscriptSink (
    @JvmField internal var onTranscript: UniffiCallbackInterfaceTranscriptSinkMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Used where native code expects the vtable by value; adds no fields, so the layout is
     * unchanged.
     */
    internal class UniffiByValue(
        onTranscript: UniffiCallbackInterfaceTranscriptSinkMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceTranscriptSink(onTranscript, uniffiFree,), Structure.ByValue

   /**
    * Fields must stay in step with FieldOrder; an uncopied slot would keep its old value.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceTranscriptSink) {
        onTranscript = other.onTranscript
        uniffiFree = other.uniffiFree
    }

}
