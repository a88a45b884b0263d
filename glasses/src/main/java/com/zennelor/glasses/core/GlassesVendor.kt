package com.zennelor.glasses.core

/**
 * Stable vendor identity for the active glasses adapter, carried as [wireId].
 * Unmatched ids resolve to [UNKNOWN].
 */
enum class GlassesVendor(val wireId: String) {
    META("meta"),

    /** Google Android XR. */
    ANDROID_XR("android_xr"),

    /** Brilliant Labs (Halo / Frame). */
    BRILLIANT("brilliant"),

    /** HTC VIVE. */
    HTC("htc"),

    /** Unknown vendor. */
    UNKNOWN("unknown"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match. Null or any unmatched id gives UNKNOWN, never null.
         */
        fun fromWireId(id: String?): GlassesVendor =
            entries.firstOrNull { it.wireId == id } ?: UNKNOWN
    }
}
