package com.zennelor.glasses.htc

import com.zennelor.glasses.core.vendorFrameRateRung
import com.zennelor.glasses.core.vendorMaxVideoSeconds
import com.zennelor.glasses.core.wavHeader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The core rules HtcEagleBridge applies: vendor video limits and the WAV header of a recording. */
class HtcCoreRulesTest {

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

    @Test
    fun wavHeaderDescribesTheRecordedPcm() {
        // One second of the glasses' 16 kHz mono recording.
        val h = wavHeader(32_000u, 16_000u, 1u)
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44, h.size)
        assertEquals("RIFF", String(h, 0, 4, Charsets.US_ASCII))
        assertEquals(36 + 32_000, b.getInt(4))
        assertEquals("WAVEfmt ", String(h, 8, 8, Charsets.US_ASCII))
        assertEquals(1, b.getShort(20).toInt()) // PCM
        assertEquals(1, b.getShort(22).toInt()) // channels
        assertEquals(16_000, b.getInt(24))
        assertEquals(32_000, b.getInt(28)) // bytes per second
        assertEquals(2, b.getShort(32).toInt()) // block align
        assertEquals(16, b.getShort(34).toInt()) // bits per sample
        assertEquals("data", String(h, 36, 4, Charsets.US_ASCII))
        assertEquals(32_000, b.getInt(40))
        // Stereo 44.1 kHz doubles the block.
        val s = ByteBuffer.wrap(wavHeader(0u, 44_100u, 2u)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(36, s.getInt(4))
        assertEquals(176_400, s.getInt(28))
        assertEquals(4, s.getShort(32).toInt())
    }
}
