/*
 * Holds a mutable device identity record in which only modelId may be null.
 */
package com.zennelor.glasses.core

/**
 * Device identity.
 */
data class DeviceInfo(
    var id: String,
    var modelName: String,
    var firmwareVersion: String,
    var deviceType: DeviceType,
    var vendor: String,
    var modelId: String?
) {
    companion object
}
