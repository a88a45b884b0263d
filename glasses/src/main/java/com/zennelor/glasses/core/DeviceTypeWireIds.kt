package com.zennelor.glasses.core

/**
 * The model id a [DeviceType] travels as: the [GlassesDeviceType.wireId] of the same model
 * (e.g. META_RAYBAN_DISPLAY → "rayban_display"), so `GlassesDeviceType.fromWireId` reads it back.
 * A type with no [GlassesDeviceType] counterpart travels as its lower-case name; UNKNOWN as "unknown".
 */
fun deviceTypeWireId(deviceType: DeviceType): String =
    when (deviceType) {
        DeviceType.META_RAYBAN -> GlassesDeviceType.RAYBAN_META.wireId
        DeviceType.META_RAYBAN_DISPLAY -> GlassesDeviceType.RAYBAN_DISPLAY.wireId
        DeviceType.OAKLEY_META_HSTN -> GlassesDeviceType.OAKLEY_META_HSTN.wireId
        DeviceType.OAKLEY_META_VANGUARD -> GlassesDeviceType.OAKLEY_META_VANGUARD.wireId
        DeviceType.RAYBAN_META_OPTICS -> GlassesDeviceType.RAYBAN_META_OPTICS.wireId
        DeviceType.META_GLASSES -> GlassesDeviceType.META_GLASSES.wireId
        DeviceType.ANDROID_XR_AUDIO_GLASSES -> GlassesDeviceType.ANDROID_XR_AUDIO_GLASSES.wireId
        DeviceType.ANDROID_XR_DISPLAY_GLASSES -> GlassesDeviceType.ANDROID_XR_DISPLAY_GLASSES.wireId
        DeviceType.META_ORION -> "meta_orion"
        DeviceType.UNKNOWN -> GlassesDeviceType.UNKNOWN.wireId
    }
