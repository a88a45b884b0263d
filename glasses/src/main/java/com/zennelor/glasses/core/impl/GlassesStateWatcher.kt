package com.zennelor.glasses.core.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watches glasses state changes on behalf of a [DefaultAssistantSession].
 */
internal class GlassesStateWatcher(
    /**
     * Emits once per state change. The emitted value is never read; [supplier] is
     * queried for the current value after each emission instead.
     */
    private val changes: Flow<Unit>,
    private val session: DefaultAssistantSession,
    private val supplier: () -> String,
) {
    /**
     * Collects [changes] with [collectLatest]; on each change the current value from
     * [supplier] is handed to the session within [scope].
     */
    suspend fun run(scope: CoroutineScope) {
        // A new emission cancels only the wait in join(); the launched job belongs to scope, not
        // this block, so it is cancelled and awaited explicitly before the next one starts.
        changes.collectLatest {
            val job = scope.launch {
                // supplier() is read when the job runs, so the session gets the value current
                // then, not at emission time.
                session.runtime?.injectSystemContext(supplier())
            }
            try {
                job.join()
            } finally {
                withContext(NonCancellable) { job.cancelAndJoin() }
            }
        }
    }
}
