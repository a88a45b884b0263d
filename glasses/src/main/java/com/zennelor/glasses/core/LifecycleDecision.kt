package com.zennelor.glasses.core

/** The gate's answer to a lifecycle operation: go ahead, nothing to do, or fail. */
sealed class LifecycleDecision {
    object Proceed : LifecycleDecision()
    object NoOp : LifecycleDecision()
    data class Fail(val kind: LifecycleFailKind, val message: String) : LifecycleDecision() {
        companion object
    }

    companion object
}
