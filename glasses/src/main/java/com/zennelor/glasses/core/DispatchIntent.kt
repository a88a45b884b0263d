/*
 * Defines two intent kinds, start and cancel, each naming a handler by a string id.
 */
package com.zennelor.glasses.core

/**
 * An intent reported to a [DispatchObserver].
 */
public sealed class DispatchIntent {
    /**
     * As a data class, two intents with equal ids compare equal.
     */
    public data class StartHandler(public val id: String) : DispatchIntent() {
        public companion object
    }

    public data class CancelHandler(public val id: String) : DispatchIntent() {
        public companion object
    }

    public companion object
}
