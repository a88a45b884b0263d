/*
 * Adapts a JNA cleaner handle to UniffiCleaner.Cleanable by forwarding clean() to it.
 */
package com.zennelor.glasses.core

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
