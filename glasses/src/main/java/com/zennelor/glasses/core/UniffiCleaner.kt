package com.zennelor.glasses.core

@Suppress("UNUSED_PARAMETER")
/**
 * The cleaner interface for Object finalization code to run.
 * This is the entry point to any implementation that we're using.
 *
 * The cleaner registers objects and returns cleanables, so now we are
 * defining a `UniffiCleaner` with `UniffiCleaner.Cleanable` to abstract the
 * different implementations available at compile time.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): Cleanable

    /**
     * The empty companion lets implementations add factory functions as UniffiCleaner.Companion
     * extensions without changing this interface.
     */
    companion object
}
