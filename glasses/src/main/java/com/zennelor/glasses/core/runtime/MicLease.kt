package com.zennelor.glasses.core.runtime

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One consumer's hold on a [MicInputSubscribing] mic. [release] stops the buffers to this consumer;
 * the mic itself stops when the last lease is released.
 */
class MicLease(
    val id: UUID,
    private val onRelease: suspend () -> Unit,
) {
    private val released = AtomicBoolean(false)

    /** Only the first call releases; later calls do nothing. */
    suspend fun release() {
        if (released.compareAndSet(false, true)) onRelease()
    }
}
