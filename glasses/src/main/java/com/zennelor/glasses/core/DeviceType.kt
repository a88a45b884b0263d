/*
 * Enumerates device models as plain constants, carrying no fields or behaviour.
 */
package com.zennelor.glasses.core

/**
 * Coarse-grained classification of a glasses device.
 */
public enum class DeviceType {
    META_RAYBAN,
    META_RAYBAN_DISPLAY,
    OAKLEY_META_HSTN,
    OAKLEY_META_VANGUARD,
    RAYBAN_META_OPTICS,
    META_GLASSES,
    META_ORION,
    ANDROID_XR_AUDIO_GLASSES,
    ANDROID_XR_DISPLAY_GLASSES,
    UNKNOWN;

    /**
     * Empty companion gives extension functions a DeviceType receiver.
     */
    public companion object
}
