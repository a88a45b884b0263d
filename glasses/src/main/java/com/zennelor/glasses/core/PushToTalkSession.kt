package com.zennelor.glasses.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushToTalkSession internal constructor(
    private val job: Job,
    private val parts: MutableList<String>,
    private val mutex: Mutex
) {
    private var stopped = false
    
    suspend fun stopAndFlush(): String {
        // Later calls skip cancellation and only read the collected parts again.
        if (!stopped) {
            stopped = true
            // Signals job to stop and waits for it to complete
            job.cancelAndJoin()
        }
        
        // The lock is taken after the join, so the job's last writes to parts are included.
        return mutex.withLock {
            parts.joinToString(" ").trim()
        }
    }
}

/**
 * Starts collecting final transcripts from [transcriptions]; each trimmed,
 * non-empty final text is appended to the returned session's parts.
 */
fun AudioClient.startPushToTalk(
    scope: CoroutineScope,
    config: TranscriptionConfig = TranscriptionConfig("en-US", false),
): PushToTalkSession {
    val parts = mutableListOf<String>()
    val mutex = Mutex()
    val job = scope.launch {
        transcriptions(config).collect { transcript ->
            if (transcript is Transcript.Final) {
                val clean = transcript.text.trim()
                if (clean.isNotEmpty()) {
                    // The list itself is not synchronised. Appends hold the mutex that is also
                    // passed to the session, so reads there can be serialised against this
                    // collector.
                    mutex.withLock { parts += clean }
                }
            }
        }
    }
    return PushToTalkSession(job, parts, mutex)
}
