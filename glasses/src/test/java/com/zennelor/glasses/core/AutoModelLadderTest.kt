/*
 * Tests resolveAutoModel, which either picks a local rung from the ladder or falls back to cloud
 * with a reason and, sometimes, a suggested rung. The ladder has three rungs that need 800, 2,000
 * and 4,000 of memory, and only "small" is not auto-eligible. Each case changes which weights are
 * present and the two DeviceMemory values.
 */
package com.zennelor.glasses.core

import org.junit.Assert.assertEquals
import org.junit.Test

class AutoModelLadderTest {

    private val ladder = listOf(
        LocalRung("small", 800UL, false, true),
        LocalRung("mid", 2_000UL, true, false),
        LocalRung("big", 4_000UL, true, false),
    )

    /**
     * Rebuilds the ladder with weightsPresent true only for the ids named, so present() marks none
     * as downloaded.
     */
    private fun present(vararg ids: String) = ladder.map { it.copy(weightsPresent = it.modelId in ids) }

    @Test
    fun gatesInOrderAndHighestRungWins() {
        val roomy = DeviceMemory(8_000UL, 6_000UL)
        assertEquals(AutoResolution.Cloud(CloudFallbackReason.NO_ELIGIBLE_RUNGS, null),
            resolveAutoModel(ladder.map { it.copy(autoEligible = false) }, roomy, false))
        // Only the ineligible rung fits this device.
        assertEquals(AutoResolution.Cloud(CloudFallbackReason.BELOW_QUALITY_FLOOR, null),
            resolveAutoModel(present("small"), DeviceMemory(1_000UL, 1_000UL), false))
        // Nothing eligible is downloaded: suggest the highest rung the device holds.
        assertEquals(AutoResolution.Cloud(CloudFallbackReason.WEIGHTS_NOT_PRESENT, "big"),
            resolveAutoModel(present("small"), roomy, false))
        assertEquals(AutoResolution.Cloud(CloudFallbackReason.WEIGHTS_NOT_PRESENT, "mid"),
            resolveAutoModel(present(), DeviceMemory(3_000UL, 3_000UL), false))
        // Mid's weights are present and the first value (8,000) holds it, but 1,500 is under mid's
        // 2,000, so the reason is memory now, not missing weights.
        assertEquals(AutoResolution.Cloud(CloudFallbackReason.INSUFFICIENT_MEMORY_NOW, null),
            resolveAutoModel(present("mid"), DeviceMemory(8_000UL, 1_500UL), false))
        assertEquals(AutoResolution.Local("big"), resolveAutoModel(present("mid", "big"), roomy, false))
        // With 3,000, big's 4,000 does not fit, so mid, the highest present rung that fits, is
        // chosen.
        assertEquals(AutoResolution.Local("mid"), resolveAutoModel(present("mid", "big"), DeviceMemory(8_000UL, 3_000UL), false))
    }

    @Test
    fun unknownMemoryAndRemoteServingNeverBlock() {
        // Memory of 0 and 0 still yields "big", just as remote serving does for 100 and 100 on the
        // next line.
        assertEquals(AutoResolution.Local("big"), resolveAutoModel(present("mid", "big"), DeviceMemory(0UL, 0UL), false))
        assertEquals(AutoResolution.Local("big"), resolveAutoModel(present("mid", "big"), DeviceMemory(100UL, 100UL), true))
    }
}
