/*
 * Checks the assistant lifecycle gate as a full table: for each operation, every state must lead
 * to proceed, no-op or a named failure kind. gate() flattens each decision to a string, so a row
 * reads as pairs of state and result, and assertRow compares every pair it is given.
 */
package com.zennelor.glasses.core

import com.zennelor.glasses.core.AssistantLifecycleState.ACTIVATING
import com.zennelor.glasses.core.AssistantLifecycleState.ACTIVE
import com.zennelor.glasses.core.AssistantLifecycleState.DORMANT
import com.zennelor.glasses.core.AssistantLifecycleState.IDLE
import com.zennelor.glasses.core.AssistantLifecycleState.RECONNECTING
import com.zennelor.glasses.core.AssistantLifecycleState.SLEEPING
import com.zennelor.glasses.core.AssistantLifecycleState.STOPPED
import com.zennelor.glasses.core.AssistantLifecycleState.STOPPING
import org.junit.Assert.assertEquals
import org.junit.Test

class AssistantLifecycleGateTest {

    /**
     * Proceed becomes "proceed", NoOp becomes "noop" and Fail becomes its kind's name; for
     * example, START in STOPPED gives "SESSION_ENDED".
     */
    private fun gate(op: LifecycleOp, state: AssistantLifecycleState): String =
        when (val d = assistantLifecycleGate(op, state)) {
            LifecycleDecision.Proceed -> "proceed"
            LifecycleDecision.NoOp -> "noop"
            is LifecycleDecision.Fail -> d.kind.name
        }

    private fun assertRow(op: LifecycleOp, vararg expected: Pair<AssistantLifecycleState, String>) {
        // A row must list as many pairs as there are lifecycle states, so a state added to the
        // enum but not to a row fails here.
        assertEquals(AssistantLifecycleState.entries.size, expected.size)
        // The message, such as "WAKE in IDLE", names the cell that differs.
        for ((state, want) in expected) assertEquals("$op in $state", want, gate(op, state))
    }

    @Test
    fun eachOperationRunsOnlyFromItsStates() {
        assertRow(
            LifecycleOp.START,
            IDLE to "proceed", DORMANT to "noop", ACTIVATING to "noop", ACTIVE to "noop",
            RECONNECTING to "noop", SLEEPING to "noop", STOPPING to "SESSION_ENDED", STOPPED to "SESSION_ENDED",
        )
        assertRow(
            LifecycleOp.WAKE,
            IDLE to "NOT_READY", DORMANT to "proceed", ACTIVATING to "noop", ACTIVE to "noop",
            RECONNECTING to "noop", SLEEPING to "NOT_READY", STOPPING to "SESSION_ENDED", STOPPED to "SESSION_ENDED",
        )
        assertRow(
            LifecycleOp.SLEEP,
            IDLE to "NOT_READY", DORMANT to "noop", ACTIVATING to "NOT_READY", ACTIVE to "proceed",
            RECONNECTING to "proceed", SLEEPING to "noop", STOPPING to "SESSION_ENDED", STOPPED to "SESSION_ENDED",
        )
        // STOP proceeds from each state before STOPPING and is a no-op from STOPPING and STOPPED,
        // so in this table it never fails.
        assertRow(
            LifecycleOp.STOP,
            IDLE to "proceed", DORMANT to "proceed", ACTIVATING to "proceed", ACTIVE to "proceed",
            RECONNECTING to "proceed", SLEEPING to "proceed", STOPPING to "noop", STOPPED to "noop",
        )
    }
}
