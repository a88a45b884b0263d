package com.zennelor.glasses.core

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [RuntimeEvent] buffer + [SharedFlow].
 * Capacity default: 512.
 */
class EventLogger(capacity: Int = 512) {
    /**
     * Values below 1 clamp to 1, so the newest event is always retained.
     */
    private val capacity: Int = if (capacity < 1) 1 else capacity
    private val buffer = ArrayDeque<RuntimeEvent>(this.capacity)
    private val mutex = Mutex()

    private val _events = MutableSharedFlow<RuntimeEvent>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )

    /** Observe events reactively (Flow `events` getter). */
    val events: Flow<RuntimeEvent> = _events.asSharedFlow()

    /** Append an event to the ring buffer. */
    suspend fun emit(event: RuntimeEvent) {
        mutex.withLock {
            // Drops oldest first, keeping size at most capacity after adding.
            while (buffer.size >= capacity) {
                buffer.removeFirst()
            }
            buffer.addLast(event)
        }
        // Emitted outside the lock, so a collector stalling on full extra buffer slots never
        // blocks snapshot or buffering.
        _events.emit(event)
    }

    /** Snapshot of current buffer. */
    suspend fun snapshot(): List<RuntimeEvent> = mutex.withLock { buffer.toList() }

    /** Count of events currently stored. */
    suspend fun bufferCount(): Int = mutex.withLock { buffer.size }
}
