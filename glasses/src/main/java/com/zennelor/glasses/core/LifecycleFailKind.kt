/*
 * Why a lifecycle operation failed, carried as LifecycleDecision.Fail's kind.
 */
package com.zennelor.glasses.core

enum class LifecycleFailKind {
    SESSION_ENDED, NOT_READY;

    companion object
}
