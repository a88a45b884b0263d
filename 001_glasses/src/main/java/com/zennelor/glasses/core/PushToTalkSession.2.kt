package com.zennelor.glasses.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
