/*
 * Stand-in for the phone's hardware video encoder under Robolectric (a device part, not rebuilt).
 * Robolectric's ShadowMediaCodec has no input Image (MediaCodec.getImage is native) and 512-byte
 * buffers, so neither a camera frame nor a microphone chunk fits an encoder. Here a video encoder's
 * input slots are frame-sized and each is handed out as an I420 YUV_420_888 Image over the slot's
 * buffer, and an audio encoder's slots hold a chunk; the encoders stay Robolectric's pass-through,
 * so each frame or chunk becomes one sample as it is (no H.264 or AAC compression).
 */
package com.zennelor.glasses.stubs.media;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowImageMediaCodec extends ShadowMediaCodec {
  /** Room for one I420 frame of up to 1280x720. */
  private static final int FRAME_BUFFER_SIZE = 1280 * 720 * 3 / 2;
  /** Room for one second of 48 kHz stereo PCM16. */
  private static final int AUDIO_BUFFER_SIZE = 48_000 * 4;

  @Implementation
  @Override
  protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    if (encoder && nameIsType && (name.startsWith("video/") || name.startsWith("audio/"))) {
      int size = name.startsWith("video/") ? FRAME_BUFFER_SIZE : AUDIO_BUFFER_SIZE;
      addEncoder(name, new CodecConfig(size, size, (in, out) -> out.put(in)));
    }
    super.__constructor__(name, nameIsType, encoder);
  }

  @Implementation
  protected Image getImage(boolean input, int index) {
    if (!input) return null;
    MediaFormat format = getInputFormat();
    return new I420Image(getBuffer(true, index), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
  }

  /** Y, then U, then V, each tightly packed, over one buffer. */
  private static final class I420Image extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    I420Image(ByteBuffer buffer, int width, int height) {
      this.width = width;
      this.height = height;
      int luma = width * height;
      int chroma = luma / 4;
      planes = new Plane[] {plane(buffer, 0, luma, width), plane(buffer, luma, chroma, width / 2), plane(buffer, luma + chroma, chroma, width / 2)};
    }

    private static Plane plane(ByteBuffer buffer, int offset, int length, int rowStride) {
      ByteBuffer view = buffer.duplicate();
      view.clear();
      view.position(offset).limit(offset + length);
      ByteBuffer bytes = view.slice();
      return new Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return bytes; }
      };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}
  }
}
