/*
 * Checks the 44-byte WAV header that wavHeader builds from a data size, sample rate and channel
 * count, reading each little-endian field at its fixed offset.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class WavHeaderTest {

    @Test
    fun headerDescribesSixteenBitPcmOfTheGivenSize() {
        val h = wavHeader(32_000u, 16_000u, 2u)
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44, h.size)
        assertEquals("RIFF", String(h, 0, 4, Charsets.US_ASCII))
        // The RIFF size counts every byte after its own field: 36 header bytes plus the 32,000
        // data bytes gives 32,036.
        assertEquals(36 + 32_000, b.getInt(4))
        assertEquals("WAVEfmt ", String(h, 8, 8, Charsets.US_ASCII))
        assertEquals(16, b.getInt(16))
        assertEquals(1, b.getShort(20).toInt())
        assertEquals(2, b.getShort(22).toInt())
        assertEquals(16_000, b.getInt(24))
        // 16,000 samples per second × 2 channels × 2 bytes per sample = 64,000.
        assertEquals(16_000 * 4, b.getInt(28)) // byte rate
        assertEquals(4, b.getShort(32).toInt()) // block align
        assertEquals(16, b.getShort(34).toInt())
        assertEquals("data", String(h, 36, 4, Charsets.US_ASCII))
        assertEquals(32_000, b.getInt(40))
    }
}
