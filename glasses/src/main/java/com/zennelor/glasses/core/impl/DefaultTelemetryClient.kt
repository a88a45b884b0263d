/*
 * Buffers telemetry events in memory, but only when consent was given, and posts them in batches.
 * trackEvent and emitBaseline build records that carry an id, an ISO timestamp and the current
 * user segment, then append them to pending. A flush starts on a 30 s loop, or once pending holds
 * 50 records. flush drains pending under queueLock and posts outside the lock. If the post fails,
 * the batch moves into a capped retry deque, and a single backoff coroutine drains that deque.
 * queueLock guards both deques and the check-and-launch of retryJob.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.TelemetryClient
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DefaultTelemetryClient internal constructor(
    override val consent: Boolean,
    internal val context: TelemetryContext,
    private val scope: CoroutineScope,
    private val poster: TelemetryPoster = TelemetryPoster(context.endpoint),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : TelemetryClient {
    // Held only while the deques are changed, never during poster.post, so a slow post does not
    // block enqueue.
    private val queueLock = ReentrantLock()
    private val pending: ArrayDeque<TelemetryEventRecord> = ArrayDeque()
    private val retry: ArrayDeque<TelemetryEventRecord> = ArrayDeque()
    // Read when each record is built, so a new segment applies only to later events; records
    // already queued keep the old value.
    private val userSegment = AtomicReference<String?>(null)

    private var flushJob: Job? = null
    private var retryJob: Job? = null

    // Without consent no loop starts and both tracking methods return early, so nothing is ever
    // queued or posted.
    init {
        if (consent) {
            flushJob = scope.launch(Dispatchers.Default) {
                while (isActive) {
                    // The delay comes before the flush, so the first interval flush runs 30 s
                    // after construction.
                    delay(FLUSH_INTERVAL_MS)
                    flush(reason = "interval")
                }
            }
        }
    }

    override fun setUserSegment(segment: String?) {
        userSegment.set(segment)
    }

    override fun trackEvent(name: String, properties: Map<String, Any?>) {
        if (!consent) return
        val record = buildRecord(category = "custom", name = name, properties = properties)
        enqueue(record)
    }

    internal fun emitBaseline(name: String, properties: Map<String, Any?>) {
        if (!consent) return
        val record = buildRecord(category = "runtime", name = name, properties = properties)
        enqueue(record)
    }

    private fun buildRecord(
        category: String,
        name: String,
        properties: Map<String, Any?>,
    ): TelemetryEventRecord {
        val sanitized = sanitizeProperties(properties)
        // The UUID without dashes is 32 hex characters; take(16) keeps the first 16, giving ids of
        // 20 characters including the prefix.
        val eventId = "tev_" + UUID.randomUUID().toString().replace("-", "").take(16)
        // nowMs is called twice, so clientTimestamp and enqueuedAtMs can differ slightly; only
        // enqueuedAtMs drives the retry TTL.
        val ts = toIsoTimestamp(nowMs())
        return TelemetryEventRecord(
            eventId = eventId,
            clientTimestamp = ts,
            category = category,
            name = name,
            userSegment = userSegment.get(),
            properties = sanitized,
            enqueuedAtMs = nowMs(),
        )
    }

    private fun enqueue(record: TelemetryEventRecord) {
        var shouldFlush = false
        queueLock.withLock {
            pending.addLast(record)
            // Every enqueue at or above 50 launches its own flush; later flushes that find pending
            // already drained return without posting.
            shouldFlush = pending.size >= FLUSH_BATCH_SIZE
        }
        if (shouldFlush) {
            scope.launch(Dispatchers.Default) {
                flush(reason = "batch")
            }
        }
    }

    internal fun flush(reason: String) {
        val batch: List<TelemetryEventRecord>
        queueLock.withLock {
            // Returning here releases the lock, because withLock unlocks in a finally block; an
            // empty queue posts nothing.
            if (pending.isEmpty()) return
            batch = pending.toList()
            pending.clear()
        }
        val ok = poster.post(batch, context)
        if (!ok) {
            queueLock.withLock {
                for (record in batch) {
                    retry.addLast(record)
                    // Trimming from the front drops the oldest records. For example, with 480
                    // queued for retry and a failed batch of 50, the 30 oldest are discarded,
                    // leaving 500.
                    while (retry.size > RETRY_MAX) retry.removeFirst()
                }
            }
            scheduleRetry()
        }
    }

    private fun scheduleRetry() {
        queueLock.withLock {
            // At most one retry coroutine runs at a time; failures meanwhile only append to retry,
            // and the running loop picks them up.
            if (retryJob?.isActive == true) return
            retryJob = scope.launch(Dispatchers.Default) {
                var attempt = 0
                while (isActive) {
                    // Attempt 0 waits 30 s, and consecutive failures step to 2 min, 10 min, then 1
                    // h from then on; a success resets the wait to 30 s.
                    delay(backoffDelayMs(attempt))
                    val batch: List<TelemetryEventRecord>
                    queueLock.withLock {
                        // The job ends once retry is empty, so the next failed flush can start a
                        // fresh one through scheduleRetry.
                        if (retry.isEmpty()) return@launch
                        val now = nowMs()
                        val cutoff = now - RETRY_TTL_MS
                        // Drops expired records only from the front and stops at the first record
                        // that is not expired.
                        while (retry.isNotEmpty() && retry.first().enqueuedAtMs < cutoff) {
                            retry.removeFirst()
                        }
                        if (retry.isEmpty()) return@launch
                        batch = retry.toList()
                        retry.clear()
                    }
                    val ok = poster.post(batch, context)
                    if (ok) {
                        attempt = 0
                    } else {
                        attempt += 1
                        queueLock.withLock {
                            for (record in batch) {
                                retry.addLast(record)
                                while (retry.size > RETRY_MAX) retry.removeFirst()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun backoffDelayMs(attempt: Int): Long {
        return when (attempt) {
            0 -> 30_000L
            1 -> 120_000L
            2 -> 600_000L
            else -> 3_600_000L
        }
    }

    companion object {
        internal const val FLUSH_INTERVAL_MS: Long = 30_000
        internal const val FLUSH_BATCH_SIZE: Int = 50
        internal const val RETRY_MAX: Int = 500
        /**
         * 7 days in milliseconds, 604,800,000.
         */
        internal const val RETRY_TTL_MS: Long = 7L * 24 * 60 * 60 * 1000
    }
}
