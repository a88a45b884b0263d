package com.zennelor.glasses.htc

import com.zennelor.glasses.core.vendorFrameRateRung
import com.zennelor.glasses.core.vendorMaxVideoSeconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The per-vendor video limits HtcEagleBridge applies to captures and frame streams. */
class VendorVideoTest {

    @Test
    fun frameRateRungIsTheHighestRungNotAboveTheRequest() {
        // Exact rungs stay.
        listOf(5, 8, 15, 24, 30).forEach { assertEquals(it, vendorFrameRateRung("htc", it)) }
        // Between rungs, the lower one: never more frames than asked for.
        assertEquals(8, vendorFrameRateRung("htc", 10))
        assertEquals(15, vendorFrameRateRung("htc", 23))
        assertEquals(30, vendorFrameRateRung("htc", 60))
        // Below the ladder (the frame stream's default of 2 fps), the lowest rung.
        assertEquals(5, vendorFrameRateRung("htc", 2))
        assertEquals(5, vendorFrameRateRung("htc", 0))
        // A vendor without a ladder keeps the request.
        assertEquals(12, vendorFrameRateRung("meta", 12))
    }

    @Test
    fun maxVideoSecondsIsSetForHtcOnly() {
        assertEquals(60, vendorMaxVideoSeconds("htc"))
        assertNull(vendorMaxVideoSeconds("meta"))
        assertNull(vendorMaxVideoSeconds("unknown"))
    }
}
