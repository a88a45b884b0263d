package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * Same layout as the photo result: tag 1 is Ok carrying a VideoClip, and tag 2 is Err carrying a
 * CaptureError.
 */
public object FfiConverterTypeCaptureVideoResult : FfiConverterRustBuffer<CaptureVideoResult> {
  override fun read(buf: ByteBuffer): CaptureVideoResult {
      return when(buf.getInt()) {
          1 -> CaptureVideoResult.Ok(
            FfiConverterTypeVideoClip.read(buf),
            )
          2 -> CaptureVideoResult.Err(
            FfiConverterTypeCaptureError.read(buf),
            )
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * Example: Err(DisabledByUser) takes 4 + 4 bytes plus whatever the toggle string needs.
   */
  override fun allocationSize(value: CaptureVideoResult): ULong {
      return when(value) {
          is CaptureVideoResult.Ok -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterTypeVideoClip.allocationSize(value.`clip`)
                  )
          }
          is CaptureVideoResult.Err -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterTypeCaptureError.allocationSize(value.`error`)
                  )
          }
      }
  }

  /**
   * These tags must match read, with 1 for Ok and 2 for Err, or the other side decodes the wrong
   * variant.
   */
  override fun write(value: CaptureVideoResult, buf: ByteBuffer) {
      when(value) {
          is CaptureVideoResult.Ok -> {
              buf.putInt(1)
              FfiConverterTypeVideoClip.write(value.`clip`, buf)
              Unit
          }
          is CaptureVideoResult.Err -> {
              buf.putInt(2)
              FfiConverterTypeCaptureError.write(value.`error`, buf)
              Unit
          }
      }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
  }
}
