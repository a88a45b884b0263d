package com.zennelor.glasses.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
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
