package com.zennelor.glasses.core

/**
 * Stable identifier for the specific glasses hardware, carried as [wireId].
 * Unmatched ids resolve to [UNKNOWN].
 */
enum class GlassesDeviceType(val wireId: String) {
    // ── Meta AI ──
    RAYBAN_META("rayban_meta"),
    RAYBAN_DISPLAY("rayban_display"),
    OAKLEY_META_HSTN("oakley_meta_hstn"),
    OAKLEY_META_VANGUARD("oakley_meta_vanguard"),
    RAYBAN_META_OPTICS("rayban_meta_optics"),
    /** Generic Meta-vendor value used when no specific model is known. */
    META_GLASSES("meta_glasses"),
    // ── Generic XR fallbacks ──
    ANDROID_XR_AUDIO_GLASSES("android_xr_audio_glasses"),
    ANDROID_XR_DISPLAY_GLASSES("android_xr_display_glasses"),
    // ── Brilliant Labs ──
    BRILLIANT_HALO("brilliant_halo"),
    BRILLIANT_FRAME("brilliant_frame"),
    // ── HTC VIVE ──
    VIVE_EAGLE("vive_eagle"),
    // ── Unknown fallback ──
    UNKNOWN("unknown");

    companion object {
        /**
         * Exact, case-sensitive match on wireId. Null, an unrecognised id and "unknown" all yield
         * UNKNOWN, so callers never get null. If two entries shared a wireId, the earlier one
         * would always win.
         */
        fun fromWireId(id: String?): GlassesDeviceType =
            entries.firstOrNull { it.wireId == id } ?: UNKNOWN
    }
}
