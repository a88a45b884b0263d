/*
 * A JNA table of two nullable function pointers, one for audio chunks and one for freeing, laid
 * out in the field order shown.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Native code reads the slots by position, so reordering these names would make it call the wrong
 * function.
 */
@Structure.FieldOrder("onAudioChunk", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceAudioChunkSink(
    @JvmField internal var onAudioChunk: UniffiCallbackInterfaceAudioChunkSinkMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
  class UniffiByValue(
      onAudioChunk: UniffiCallbackInterfaceAudioChunkSinkMethod0? = null,
      uniffiFree: UniffiCallbackInterfaceFree? = null,
  ) : UniffiVTableCallbackInterfaceAudioChunkSink(onAudioChunk, uniffiFree), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceAudioChunkSink) {
    onAudioChunk = other.onAudioChunk
    uniffiFree = other.uniffiFree
  }
}
