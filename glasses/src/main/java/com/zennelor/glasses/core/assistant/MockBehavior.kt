package com.zennelor.glasses.core.assistant

/**
 * Default response when no specific mock is registered.
 */
sealed class MockBehavior {
    /** Try to match tool description to a registered mock (default). */
    object MatchToolDescriptions : MockBehavior()
}
