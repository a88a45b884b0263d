/*
 * Stores an AppLifecycleState as ordinal + 1 in an Int, so the second constant becomes 2;
 * reordering the constants changes the encoding.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeAppLifecycleState : FfiConverterRustBuffer<AppLifecycleState> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0 gives index -1, which is caught below.
        AppLifecycleState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AppLifecycleState) = 4UL

    override fun write(value: AppLifecycleState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
