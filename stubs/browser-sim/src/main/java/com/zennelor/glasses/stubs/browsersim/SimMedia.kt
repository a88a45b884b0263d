// Stand-in for the browser simulator, which cannot be had: the media the simulated glasses make
// (JPEG photos and frames, Motion-JPEG clips, PCM16 audio, WAV recordings), computed from a seed.
package com.zennelor.glasses.stubs.browsersim

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/** What the simulated camera and microphone produce; every output is a pure function of its inputs. */
object SimMedia {
    /** Pixel size of a `Resolution` name as the simulated camera captures it. */
    fun size(resolution: String?): Pair<Int, Int> = when (resolution?.uppercase()) {
        "HIGH" -> 1280 to 960
        "MEDIUM" -> 640 to 480
        else -> 320 to 240
    }

    /** A [width]x[height] JPEG whose pixels come from [seed] (a request or frame counter). */
    fun jpeg(width: Int, height: Int, seed: Int): ByteArray {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val r = (x * 255 / width + seed * 37) and 0xFF
                val g = (y * 255 / height + seed * 53) and 0xFF
                val b = (seed * 91 + (x xor y)) and 0xFF
                img.setRGB(x, y, (r shl 16) or (g shl 8) or b)
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /** A Motion-JPEG clip: [frames] JPEGs back to back, the first seeded with [seed]. */
    fun clip(width: Int, height: Int, seed: Int, frames: Int): ByteArray {
        val out = ByteArrayOutputStream()
        for (i in 0 until frames) out.write(jpeg(width, height, seed + i))
        return out.toByteArray()
    }

    /** [ms] of PCM16 little-endian mono at [sampleRate]: a tone whose pitch comes from [seed]. */
    fun pcm(ms: Int, sampleRate: Int, seed: Int, startSample: Long = 0): ByteArray {
        val n = (sampleRate.toLong() * ms / 1000).toInt()
        val hz = 220.0 + 20.0 * (seed % 20)
        val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) {
            buf.putShort((8000 * sin(2 * PI * hz * (startSample + i) / sampleRate)).toInt().toShort())
        }
        return buf.array()
    }

    /** [pcm] (PCM16 mono) in a RIFF/WAVE container. */
    fun wav(pcm: ByteArray, sampleRate: Int): ByteArray {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate)
            .putInt(sampleRate * 2).putShort(2).putShort(16)
        h.put("data".toByteArray()).putInt(pcm.size)
        return h.array() + pcm
    }
}
