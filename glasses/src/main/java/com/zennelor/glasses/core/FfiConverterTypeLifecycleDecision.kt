/*
 * Converts LifecycleDecision, a sealed type with three cases, using a leading 4-byte tag: 1 for
 * Proceed, 2 for NoOp and 3 for Fail. Only Fail carries a payload, its kind and then its message,
 * written and read in that order after the tag.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeLifecycleDecision : FfiConverterRustBuffer<LifecycleDecision>{
    override fun read(buf: ByteBuffer): LifecycleDecision {
        return when(buf.getInt()) {
            1 -> LifecycleDecision.Proceed
            2 -> LifecycleDecision.NoOp
            3 -> LifecycleDecision.Fail(
                FfiConverterTypeLifecycleFailKind.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Every case counts 4 bytes for the tag, and Fail adds 4 bytes for its kind plus the message's
     * encoded size.
     */
    override fun allocationSize(value: LifecycleDecision) = when(value) {
        is LifecycleDecision.Proceed -> 4UL
        is LifecycleDecision.NoOp -> 4UL
        is LifecycleDecision.Fail -> (
            4UL
            + FfiConverterTypeLifecycleFailKind.allocationSize(value.kind)
            + FfiConverterString.allocationSize(value.message)
        )
    }
    override fun write(value: LifecycleDecision, buf: ByteBuffer){
        when(value) {
            is LifecycleDecision.Proceed -> {
                buf.putInt(1)
                // Unit gives each branch the same type, so the when can serve as an expression.
                Unit
            }
            is LifecycleDecision.NoOp -> {
                buf.putInt(2)
                Unit
            }
            is LifecycleDecision.Fail -> {
                buf.putInt(3)
                FfiConverterTypeLifecycleFailKind.write(value.kind, buf)
                FfiConverterString.write(value.message, buf)
                Unit
            }
        }.let { /* makes the `when` an expression, so it is checked for exhaustiveness */ }
    }
}
