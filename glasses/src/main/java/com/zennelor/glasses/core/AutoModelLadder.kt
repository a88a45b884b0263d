package com.zennelor.glasses.core

/*
 * The `auto` model choice: which rung of the local model ladder an assistant runs on, or why it
 * falls back to the cloud. The ladder runs from the smallest model to the largest; the highest
 * rung that passes every gate wins.
 */

/**
 * Resolves `auto` against [ladder] and the [device]'s memory. The gates, in order, each with the
 * fallback it gives when no rung passes it:
 *  - Auto eligibility ([LocalRung.autoEligible]): none → [CloudFallbackReason.NO_ELIGIBLE_RUNGS];
 *  - the device class budget ([DeviceMemory.classBudgetMb] ≥ [LocalRung.requiredMb]): none →
 *    [CloudFallbackReason.BELOW_QUALITY_FLOOR] (this device holds only rungs under the floor);
 *  - weights on hand ([LocalRung.weightsPresent]): none → [CloudFallbackReason.WEIGHTS_NOT_PRESENT],
 *    naming as `downloadTarget` the highest rung the device class holds;
 *  - memory available right now ([DeviceMemory.availableNowMb]): none →
 *    [CloudFallbackReason.INSUFFICIENT_MEMORY_NOW].
 * A memory figure of 0 is unknown and never blocks. When [servedRemotely] the model runs off the
 * phone (the simulator serves it), so the two memory gates do not apply.
 */
fun resolveAutoModel(ladder: List<LocalRung>, device: DeviceMemory, servedRemotely: Boolean): AutoResolution {
    fun fits(rung: LocalRung, budgetMb: ULong) = servedRemotely || budgetMb == 0UL || rung.requiredMb <= budgetMb
    val eligible = ladder.filter { it.autoEligible }
    if (eligible.isEmpty()) return AutoResolution.Cloud(CloudFallbackReason.NO_ELIGIBLE_RUNGS, null)
    val holdable = eligible.filter { fits(it, device.classBudgetMb) }
    if (holdable.isEmpty()) return AutoResolution.Cloud(CloudFallbackReason.BELOW_QUALITY_FLOOR, null)
    val present = holdable.filter { it.weightsPresent }
    if (present.isEmpty()) {
        return AutoResolution.Cloud(CloudFallbackReason.WEIGHTS_NOT_PRESENT, holdable.last().modelId)
    }
    val runnable = present.filter { fits(it, device.availableNowMb) }
    if (runnable.isEmpty()) return AutoResolution.Cloud(CloudFallbackReason.INSUFFICIENT_MEMORY_NOW, null)
    return AutoResolution.Local(runnable.last().modelId)
}
