/*
 * Checks three rules of the core package that the Meta bridge depends on: the stream frame rate is
 * clamped into 1..30, each DeviceType has a distinct wire id that GlassesDeviceType.fromWireId
 * reads back as the matching model, and the MP4 box walk accepts well-formed top-level box chains
 * but ends with a reason on broken ones. The walk cases build boxes by hand with box, u32 and u64.
 * They then drive mp4WalkInit and mp4WalkStep through the walk helper, which feeds the state
 * exactly the byte range it asks for. The last part repeats a passing case and a failing case
 * through Mp4Structure.check on a temporary file.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.DeviceType
import com.zennelor.glasses.core.GlassesDeviceType
import com.zennelor.glasses.core.Mp4Walk
import com.zennelor.glasses.core.clampStreamFrameRate
import com.zennelor.glasses.core.deviceTypeWireId
import com.zennelor.glasses.core.mp4WalkInit
import com.zennelor.glasses.core.mp4WalkStep
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The core rules the Meta bridge relies on: stream frame rate, model wire ids, the MP4 box walk. */
class MetaStreamRulesTest {

    @Test
    fun streamFrameRateIsClampedToOneThroughThirty() {
        // Values below the range rise to 1 and values above it fall to 30, while 1, 24 and 30 pass
        // through unchanged.
        assertEquals(1, clampStreamFrameRate(-5))
        assertEquals(1, clampStreamFrameRate(0))
        assertEquals(1, clampStreamFrameRate(1))
        assertEquals(24, clampStreamFrameRate(24))
        assertEquals(30, clampStreamFrameRate(30))
        assertEquals(30, clampStreamFrameRate(60))
    }

    @Test
    fun deviceTypeWireIdsReadBackAsTheSameModel() {
        val expected = mapOf(
            DeviceType.META_RAYBAN to GlassesDeviceType.RAYBAN_META,
            DeviceType.META_RAYBAN_DISPLAY to GlassesDeviceType.RAYBAN_DISPLAY,
            DeviceType.OAKLEY_META_HSTN to GlassesDeviceType.OAKLEY_META_HSTN,
            DeviceType.OAKLEY_META_VANGUARD to GlassesDeviceType.OAKLEY_META_VANGUARD,
            DeviceType.RAYBAN_META_OPTICS to GlassesDeviceType.RAYBAN_META_OPTICS,
            DeviceType.META_GLASSES to GlassesDeviceType.META_GLASSES,
            DeviceType.ANDROID_XR_AUDIO_GLASSES to GlassesDeviceType.ANDROID_XR_AUDIO_GLASSES,
            DeviceType.ANDROID_XR_DISPLAY_GLASSES to GlassesDeviceType.ANDROID_XR_DISPLAY_GLASSES,
            DeviceType.UNKNOWN to GlassesDeviceType.UNKNOWN,
        )
        // The type's name is the failure message, so a broken round trip names the DeviceType
        // whose id did not map back.
        for ((type, model) in expected) assertEquals(type.name, model, GlassesDeviceType.fromWireId(deviceTypeWireId(type)))
        assertEquals("rayban_display", deviceTypeWireId(DeviceType.META_RAYBAN_DISPLAY))
        // Every type has its own id.
        assertEquals(DeviceType.entries.size, DeviceType.entries.map(::deviceTypeWireId).toSet().size)
    }

    @Test
    fun mp4WalkAcceptsWellFormedBoxChainsAndRejectsBrokenOnes() {
        // The payload holds a major brand, a 32-bit minor version and two compatible brands, as in
        // a standard ftyp box.
        val ftyp = box("ftyp", "isom".toByteArray() + u32(0x200) + "isomavc1".toByteArray())
        val free = box("free", ByteArray(0))
        val mdat = box("mdat", ByteArray(40) { it.toByte() })
        val moov = box("moov", box("mvhd", ByteArray(12)))

        walk(ftyp + free + mdat + moov).let {
            assertTrue(it.reason, it.ok)
            assertTrue(it.done && it.seenFtyp && it.seenMoov)
            // Only the four top-level boxes are counted, so the mvhd nested inside moov does not
            // add to the count.
            assertEquals(4u, it.boxes)
        }
        // A 64-bit size (size field 1) and a last box that runs to the end of the file (size 0).
        val largeMdat = u32(1) + "mdat".toByteArray() + u64(16L + 40) + ByteArray(40)
        // Size 0 makes this box cover its 8-byte header plus the 25 bytes that remain to the end
        // of the data.
        val toEnd = u32(0) + "mdat".toByteArray() + ByteArray(25)
        assertTrue(walk(ftyp + moov + largeMdat + toEnd).ok)

        assertFails(ftyp + free + mdat, "no 'moov' box")
        assertFails(moov + ftyp + mdat, "first box is 'moov'")
        // Cutting 3 bytes off the end leaves moov's declared size longer than the bytes that
        // remain.
        assertFails((ftyp + mdat + moov).copyOf(ftyp.size + mdat.size + moov.size - 3), "runs past the end")
        // Three leftover bytes are too few for an 8-byte box header.
        assertFails(ftyp + moov + ByteArray(3), "trailing bytes")
        // A size of 4 is smaller than the 8-byte size-and-type header it must include.
        assertFails(ftyp + u32(4) + "mdat".toByteArray() + moov, "below its header")
        // A header-only box (size 8) whose four type bytes are 0, 1, 2, 3 rather than characters.
        assertFails(ftyp + u32(8) + byteArrayOf(0, 1, 2, 3) + moov, "invalid box type")

        // A finished walk stays as it is.
        val done = walk(ftyp + moov)
        // Even with unrelated bytes and a different total size, stepping a finished state returns
        // an equal state.
        assertEquals(done, mp4WalkStep(done, ByteArray(16), 99uL))

        // Mp4Structure drives the same walk over a file.
        val file = File.createTempFile("walk", ".mp4").apply { deleteOnExit(); writeBytes(ftyp + mdat + moov) }
        // Both checks reuse one temporary file, which is overwritten with a chain lacking moov so
        // the second check fails.
        assertTrue(Mp4Structure.check(file).ok)
        file.writeBytes(ftyp + mdat)
        assertFalse(Mp4Structure.check(file).ok)
    }

    /**
     * A broken chain must end the walk, not be ok, and give a reason that contains reasonPart.
     */
    private fun assertFails(bytes: ByteArray, reasonPart: String) {
        val st = walk(bytes)
        assertTrue(st.done)
        assertFalse(reasonPart, st.ok)
        assertTrue("'${st.reason}' should mention '$reasonPart'", reasonPart in st.reason)
    }

    /** Walks [bytes] the way Mp4Structure walks a file: read what the state wants, feed it back. */
    private fun walk(bytes: ByteArray): Mp4Walk {
        var st = mp4WalkInit()
        var steps = 0
        while (!st.done) {
            // The walk may take at most 99 steps, so a state that never sets done fails the test
            // instead of looping.
            check(++steps < 100) { "walk did not end" }
            val from = st.offset.toInt()
            // Near the end of the data, the slice is cut short at the array end, which is how
            // truncated boxes reach mp4WalkStep.
            val to = minOf(from + st.want.toInt(), bytes.size)
            st = mp4WalkStep(st, bytes.copyOfRange(from, to), bytes.size.toULong())
        }
        return st
    }

    private fun box(type: String, payload: ByteArray): ByteArray =
        ByteArrayOutputStream().apply {
            // The size field counts the 4-byte size and the 4-byte type as well as the payload.
            write(u32(8 + payload.size)); write(type.toByteArray()); write(payload)
        }.toByteArray()

    /**
     * Writes v as four big-endian bytes, with the high byte first.
     */
    private fun u32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    /**
     * Writes the high 32 bits first, then the low 32 bits, giving a big-endian 64-bit value.
     */
    private fun u64(v: Long) = u32((v ushr 32).toInt()) + u32(v.toInt())
}
