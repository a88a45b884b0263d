package com.zennelor.glasses.core.runtime

/**
 * A shared microphone that several consumers read at once (the wake engine, a video recording's
 * audio track). [MicResourceArbiter] is the phone's.
 */
interface MicInputSubscribing {
    /**
     * Registers [handler] for every mic buffer until the returned lease is released. Null when the
     * mic cannot be had (e.g. RECORD_AUDIO not granted); the handler is then not registered.
     */
    suspend fun acquireShared(handler: MicResourceArbiter.BufferHandler): MicLease?
}
