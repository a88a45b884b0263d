package com.zennelor.glasses.core

/** The wall clock, in epoch milliseconds. Not android.os.SystemClock. */
object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
