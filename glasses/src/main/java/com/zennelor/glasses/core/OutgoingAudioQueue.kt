package com.zennelor.glasses.core

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A transport's outgoing audio: chunks play one at a time, in the order they were sent, on
 * [scope]. A cancel bumps the epoch, so chunks queued before it are skipped, and flushes the
 * player at once.
 */
class OutgoingAudioQueue(
    private val scope: CoroutineScope,
    private val play: suspend (sampleRate: Int, pcmBytes: ByteArray) -> Unit,
    private val flush: suspend () -> Unit,
) {
    private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val epoch = AtomicInteger(0)

    init {
        scope.launch { for (op in queue) op() }
    }

    /** Returns at once; after [scope] is cancelled the chunk is not played. */
    fun send(sampleRate: Int, pcmBytes: ByteArray) {
        val sent = epoch.get()
        queue.trySend { if (epoch.get() == sent) play(sampleRate, pcmBytes) }
    }

    /** Returns at once; the flush may finish later. */
    fun cancel() {
        epoch.incrementAndGet()
        scope.launch { flush() }
    }
}
