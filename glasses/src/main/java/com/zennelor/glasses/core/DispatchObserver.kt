package com.zennelor.glasses.core

/**
 * Receives the [DispatchIntent]s emitted during dispatch.
 */
public interface DispatchObserver {
    /**
     * This is not a fun interface, so Kotlin callers must pass an object expression, not a lambda.
     */
    public fun onIntent(intent: DispatchIntent)
    public companion object
}
