package com.zennelor.glasses.core

/**
 * Operations on an InterruptionClassifier: whether speech heard while the agent talks is a barge-in.
 */
interface InterruptionClassifierInterface {
    fun `classify`(`speech`: SpeechObservation): InterruptionVerdict

    companion object
}
