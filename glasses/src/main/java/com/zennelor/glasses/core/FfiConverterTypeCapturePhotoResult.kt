package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * On the wire, tag 1 means Ok and is followed by a Photo. Tag 2 means Err and is followed by a
 * CaptureError.
 */
public object FfiConverterTypeCapturePhotoResult : FfiConverterRustBuffer<CapturePhotoResult> {
  override fun read(buf: ByteBuffer): CapturePhotoResult {
      // Any other tag, including 0, throws rather than producing a default result.
      return when(buf.getInt()) {
          1 -> CapturePhotoResult.Ok(
            FfiConverterTypePhoto.read(buf),
            )
          2 -> CapturePhotoResult.Err(
            FfiConverterTypeCaptureError.read(buf),
            )
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * Example: Err(NotConnected) needs 4 bytes for this tag plus 4 for the error tag, so 8 bytes in
   * total.
   */
  override fun allocationSize(value: CapturePhotoResult): ULong {
      return when(value) {
          is CapturePhotoResult.Ok -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterTypePhoto.allocationSize(value.`photo`)
                  )
          }
          is CapturePhotoResult.Err -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterTypeCaptureError.allocationSize(value.`error`)
                  )
          }
      }
  }

  override fun write(value: CapturePhotoResult, buf: ByteBuffer) {
      when(value) {
          is CapturePhotoResult.Ok -> {
              buf.putInt(1)
              FfiConverterTypePhoto.write(value.`photo`, buf)
              Unit
          }
          is CapturePhotoResult.Err -> {
              buf.putInt(2)
              FfiConverterTypeCaptureError.write(value.`error`, buf)
              Unit
          }
      }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
  }
}
