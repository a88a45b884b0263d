package com.zennelor.glasses.htc

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's codec with the Image a flexible-YUV codec hands out: ShadowMediaCodec leaves
 * MediaCodec.getImage (native) unimplemented, so getOutputImage is always null. Here a buffer is
 * read as a packed I420 picture of the codec's format size.
 */
@Implements(MediaCodec::class)
class ShadowImageMediaCodec : ShadowMediaCodec() {
    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image? {
        val buffer = getBuffer(input, index) ?: return null
        val format = if (input) getInputFormat() else getOutputFormat()
        return I420Image(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), buffer)
    }

    private class I420Image(private val w: Int, private val h: Int, data: ByteBuffer) : Image() {
        private val planes = arrayOf(plane(data, 0, w * h, w), plane(data, w * h, w * h / 4, w / 2), plane(data, w * h * 5 / 4, w * h / 4, w / 2))
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}

        private fun plane(data: ByteBuffer, offset: Int, size: Int, stride: Int) = object : Plane() {
            private val bytes = data.duplicate().apply { limit(offset + size); position(offset) }.slice()
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = bytes
        }
    }
}
