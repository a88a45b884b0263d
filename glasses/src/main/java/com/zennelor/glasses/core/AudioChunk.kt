package com.zennelor.glasses.core

/** A streamed audio chunk. Compared by identity, not by content. */
data class AudioChunk(
    val timestampMs: Long,
    val sampleRate: Int,
    val data: ByteArray,
) {
    /**
     * A copy with identical fields and bytes is still unequal, so sets keep both.
     */
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
}
