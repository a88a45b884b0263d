package com.zennelor.glasses.core

private val ENDED = LifecycleDecision.Fail(
    LifecycleFailKind.SESSION_ENDED,
    "The assistant session has ended; start a new session instead.",
)

/**
 * The shared lifecycle gate of an assistant session: whether [op] may run in [state].
 *
 * start runs once, from Idle; wake runs from Dormant; sleep from Active or Reconnecting; stop from
 * any state before Stopping. Repeating an operation whose result already holds (start on a
 * started session, wake while waking or awake, sleep while dormant, stop while stopping or
 * stopped) is a [LifecycleDecision.NoOp]. Anything but stop on a stopping or stopped session
 * fails with SESSION_ENDED; wake or sleep before start (or mid-transition) fails with NOT_READY.
 */
fun assistantLifecycleGate(op: LifecycleOp, state: AssistantLifecycleState): LifecycleDecision {
    if (state == AssistantLifecycleState.STOPPING || state == AssistantLifecycleState.STOPPED) {
        return if (op == LifecycleOp.STOP) LifecycleDecision.NoOp else ENDED
    }
    return when (op) {
        LifecycleOp.START ->
            if (state == AssistantLifecycleState.IDLE) LifecycleDecision.Proceed else LifecycleDecision.NoOp
        LifecycleOp.STOP -> LifecycleDecision.Proceed
        LifecycleOp.WAKE -> when (state) {
            AssistantLifecycleState.DORMANT -> LifecycleDecision.Proceed
            AssistantLifecycleState.ACTIVATING,
            AssistantLifecycleState.ACTIVE,
            AssistantLifecycleState.RECONNECTING -> LifecycleDecision.NoOp
            else -> notReady("wake", state)
        }
        LifecycleOp.SLEEP -> when (state) {
            AssistantLifecycleState.ACTIVE,
            AssistantLifecycleState.RECONNECTING -> LifecycleDecision.Proceed
            AssistantLifecycleState.DORMANT,
            AssistantLifecycleState.SLEEPING -> LifecycleDecision.NoOp
            else -> notReady("sleep", state)
        }
    }
}

private fun notReady(op: String, state: AssistantLifecycleState): LifecycleDecision =
    LifecycleDecision.Fail(
        LifecycleFailKind.NOT_READY,
        if (state == AssistantLifecycleState.IDLE) {
            "session.$op() requires a started session; call session.start() first."
        } else {
            "session.$op() cannot run while the session is ${state.name.lowercase()}."
        },
    )
