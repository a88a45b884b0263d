package com.zennelor.glasses.core

import java.nio.ByteBuffer

/**
 * Variant tags are 1-based, 1 to 8 in the order listed here. read, allocationSize and write must
 * all use the same numbers.
 */
public object FfiConverterTypeCaptureError : FfiConverterRustBuffer<CaptureError> {
  override fun read(buf: ByteBuffer): CaptureError {
      // The 4-byte Int tag comes first, and any fields follow right after it in the same buffer.
      // An unknown tag, including 0, throws instead of guessing a variant.
      return when(buf.getInt()) {
          1 -> CaptureError.NotConnected
          2 -> CaptureError.PermissionDenied
          3 -> CaptureError.ThermalCritical
          4 -> CaptureError.HingesClosed
          5 -> CaptureError.CoexistenceBlocked
          6 -> CaptureError.StreamPaused
          7 -> CaptureError.DisabledByUser(
            FfiConverterString.read(buf),
            )
          // The code is read before the message. Swapping the two reads would silently exchange
          // the strings rather than fail.
          8 -> CaptureError.PlatformError(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            )
          
          else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }
  }

  /**
   * Every variant costs 4 bytes for its tag. Only DisabledByUser and PlatformError add the sizes
   * of their strings. For example, HingesClosed is exactly 4 bytes.
   */
  override fun allocationSize(value: CaptureError): ULong {
      return when(value) {
          is CaptureError.NotConnected -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is CaptureError.PermissionDenied -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is CaptureError.ThermalCritical -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is CaptureError.HingesClosed -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is CaptureError.CoexistenceBlocked -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is CaptureError.StreamPaused -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  )
          }
          is CaptureError.DisabledByUser -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterString.allocationSize(value.`toggle`)
                  )
          }
          is CaptureError.PlatformError -> {
              // Add the size for the Int that specifies the variant plus the size needed for all fields
              (
                  4UL
                  + FfiConverterString.allocationSize(value.`code`)
                  + FfiConverterString.allocationSize(value.`message`)
                  )
          }
      }
  }

  /**
   * Must write exactly the bytes counted by allocationSize, because the buffer is sized from that
   * figure.
   */
  override fun write(value: CaptureError, buf: ByteBuffer) {
      when(value) {
          is CaptureError.NotConnected -> {
              buf.putInt(1)
              Unit
          }
          is CaptureError.PermissionDenied -> {
              buf.putInt(2)
              Unit
          }
          is CaptureError.ThermalCritical -> {
              buf.putInt(3)
              Unit
          }
          is CaptureError.HingesClosed -> {
              buf.putInt(4)
              Unit
          }
          is CaptureError.CoexistenceBlocked -> {
              buf.putInt(5)
              Unit
          }
          is CaptureError.StreamPaused -> {
              buf.putInt(6)
              Unit
          }
          is CaptureError.DisabledByUser -> {
              buf.putInt(7)
              FfiConverterString.write(value.`toggle`, buf)
              Unit
          }
          is CaptureError.PlatformError -> {
              buf.putInt(8)
              // Same order as read: code, then message.
              FfiConverterString.write(value.`code`, buf)
              FfiConverterString.write(value.`message`, buf)
              Unit
          }
      }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
  }
}
