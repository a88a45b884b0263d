/*
 * Implements UniffiCleaner on JNA's Cleaner: each cleanup task is registered against its object,
 * and the returned handle is wrapped in UniffiJnaCleanable.
 */
package com.zennelor.glasses.core

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
