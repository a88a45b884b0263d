/*
 * Time source as a fun interface, so a lambda returning Long implements it.
 */
package com.zennelor.glasses.core

/**
 * Time source.
 */
public fun interface Clock {
    public fun nowMs(): Long

    public companion object
}
