package com.zennelor.glasses.core

/*
 * Per-vendor video limits: the frame rates a vendor's glasses stream at and the longest clip they
 * record. Vendors are named by their GlassesVendor wire id.
 */

/** The frame rates VIVE Eagle streams at (VideoStreamingFormat.FrameRate), lowest first. */
private val HTC_FRAME_RATE_RUNGS = listOf(5, 8, 15, 24, 30)

/** The longest clip VIVE Eagle records, in seconds. */
private const val HTC_MAX_VIDEO_SECONDS = 60

/**
 * The frame rate [vendor]'s glasses stream at when [requested] fps is asked for: the highest rung
 * of the vendor's ladder not above the request, or the lowest rung when the request is below all
 * of them. A vendor without a ladder streams at [requested] unchanged.
 */
fun vendorFrameRateRung(vendor: String, requested: Int): Int {
    val rungs = when (vendor) {
        GlassesVendor.HTC.wireId -> HTC_FRAME_RATE_RUNGS
        else -> return requested
    }
    return rungs.lastOrNull { it <= requested } ?: rungs.first()
}

/** The longest clip [vendor]'s glasses record in seconds, or null when the vendor sets no limit. */
fun vendorMaxVideoSeconds(vendor: String): Int? =
    when (vendor) {
        GlassesVendor.HTC.wireId -> HTC_MAX_VIDEO_SECONDS
        else -> null
    }
