/*
 * Serializes EdgeInsets as four consecutive unsigned integers through FfiConverterUInt. read,
 * write and allocationSize all walk the fields in the same top, right, bottom, left order.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypeEdgeInsets : FfiConverterRustBuffer<EdgeInsets> {
  /**
   * Field order here must match write, because the values are read back purely by position;
   * swapping two reads would silently swap the two sides.
   */
  override fun read(buf: ByteBuffer): EdgeInsets = EdgeInsets(
    top =
      FfiConverterUInt.read(
        buf,
      ),
    right =
      FfiConverterUInt.read(
        buf,
      ),
    bottom =
      FfiConverterUInt.read(
        buf,
      ),
    left =
      FfiConverterUInt.read(
        buf,
      ),
  )

  override fun allocationSize(value: EdgeInsets) = (
        FfiConverterUInt.allocationSize(value.top) +
        FfiConverterUInt.allocationSize(value.right) +
        FfiConverterUInt.allocationSize(value.bottom) +
        FfiConverterUInt.allocationSize(value.left)
  )

  override fun write(value: EdgeInsets, buf: ByteBuffer) {
    FfiConverterUInt.write(value.top, buf)
    FfiConverterUInt.write(value.right, buf)
    FfiConverterUInt.write(value.bottom, buf)
    FfiConverterUInt.write(value.left, buf)
  }
}
