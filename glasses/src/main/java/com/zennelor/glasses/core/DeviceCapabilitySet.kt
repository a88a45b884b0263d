/*
 * Holds four mutable flags saying whether camera, microphone, speaker and display are present.
 */
package com.zennelor.glasses.core

/**
 * Unified device-capability set.
 */
data class DeviceCapabilitySet(
    var camera: Boolean,
    var microphone: Boolean,
    var speaker: Boolean,
    var display: Boolean
) {
    companion object
}
