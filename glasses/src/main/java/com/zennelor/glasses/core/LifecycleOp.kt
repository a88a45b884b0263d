package com.zennelor.glasses.core

/** An assistant lifecycle operation that the gate decides on. */
enum class LifecycleOp {
    START, WAKE, SLEEP, STOP;

    companion object
}
