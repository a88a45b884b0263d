package com.zennelor.glasses.core

/**
 * DeviceMemory — unsigned classBudgetMb / availableNowMb.
 */
data class DeviceMemory(var classBudgetMb: ULong, var availableNowMb: ULong) {
    /**
     * An empty companion still lets extensions target DeviceMemory.Companion.
     */
    companion object
}
