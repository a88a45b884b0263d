package com.zennelor.glasses.core.assistant

/**
 * How history that can't fit in the model's context window is trimmed.
 */
sealed class HistoryCompaction {
    /** The platform's default plan. */
    object Auto : HistoryCompaction()

    /** Keep only the most recent turns. */
    object DropOldest : HistoryCompaction()

    /** App-supplied trim over the turns. */
    data class Custom(
        val compact: suspend (messages: List<Turn>) -> List<Turn>,
    ) : HistoryCompaction()

    /** Never trim. */
    object None : HistoryCompaction()
}
