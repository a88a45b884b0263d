package com.zennelor.glasses.core.assistant

/** App-supplied factory for the on-device recognizer. Lazy: built on first
 *  use of [resolve]. Assign [recognizerFactory] to wire any recognizer.
 */
object LocalSttRegistry {
    @Volatile
    var recognizerFactory: (() -> LocalRecognizer)? = null

    @Volatile
    private var instance: LocalRecognizer? = null

    /** The app's on-device recognizer (built on first call), or null if no
     *  factory is set. */
    fun resolve(): LocalRecognizer? {
        // Lock-free fast path once built.
        instance?.let { return it }
        // Built outside the lock; the first one stored wins.
        val made = recognizerFactory?.invoke() ?: return null
        // Concurrent first callers may each build one; only the first stored is kept and returned.
        return synchronized(this) {
            instance ?: made.also { instance = it }
        }
    }

    /**
     * The next resolve() builds a fresh recognizer.
     */
    fun reset() { synchronized(this) { instance = null } }
}
