package com.zennelor.glasses.core

import com.sun.jna.Structure

/**
 * A JNA Structure to which we've mapped the VTable for a foreign implementation of a callback interface.
 * @suppress
 */
@Structure.FieldOrder("onVideoFrame", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceVideoFrameSink (
    @JvmField internal var onVideoFrame: UniffiCallbackInterfaceVideoFrameSinkMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * Passed by value across JNA; the two pointer fields are laid out as onVideoFrame, then
     * uniffiFree.
     */
    internal class UniffiByValue(
        onVideoFrame: UniffiCallbackInterfaceVideoFrameSinkMethod0? = null,
        uniffiFree: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceVideoFrameSink(onVideoFrame, uniffiFree,), Structure.ByValue

   /**
    * Replaces both slots from other; nulls in other are copied as nulls.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceVideoFrameSink) {
        onVideoFrame = other.onVideoFrame
        uniffiFree = other.uniffiFree
    }

}
