/*
 * Stand-in for the phone's native JPEG encoder behind YuvImage under Robolectric (a device part,
 * not rebuilt; Robolectric has no shadow for it, so compressToJpeg always fails). NV21 pixels are
 * turned into RGB (BT.601, full range) and written by the JDK's own JPEG writer at the quality asked.
 */
package com.zennelor.glasses.stubs.media;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
  @Implementation
  protected static boolean nativeCompressToJpeg(byte[] data, int format, int width, int height, int[] offsets, int[] strides, int quality, OutputStream stream, byte[] storage) {
    if (format != ImageFormat.NV21) return false;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int y = data[offsets[0] + row * strides[0] + col] & 0xFF;
        int vu = offsets[1] + (row / 2) * strides[1] + (col / 2) * 2;
        int v = (data[vu] & 0xFF) - 128;
        int u = (data[vu + 1] & 0xFF) - 128;
        int r = clamp(y + 1.402 * v);
        int g = clamp(y - 0.344136 * u - 0.714136 * v);
        int b = clamp(y + 1.772 * u);
        image.setRGB(col, row, (r << 16) | (g << 8) | b);
      }
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality / 100f);
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }
}
