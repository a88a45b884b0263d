package com.zennelor.glasses.core

/**
 * One local model rung: the model id, the memory it needs in MB,
 * whether it may be picked for auto calls ([autoEligible]) and
 * whether its weights are present ([weightsPresent]).
 */
data class LocalRung(
    var modelId: String,
    var requiredMb: ULong,
    var autoEligible: Boolean,
    var weightsPresent: Boolean,
) {
    /**
     * This empty companion lets extension functions be declared on LocalRung.Companion and called
     * as LocalRung.x().
     */
    companion object
}
