/*
 * Serializes EndpointConfig as a double followed by four unsigned integers, delegating each field
 * to FfiConverterDouble or FfiConverterUInt. read, allocationSize and write must list the fields
 * in one order, since only the raw values are stored.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypeEndpointConfig : FfiConverterRustBuffer<EndpointConfig> {
  /**
   * Reads speechRmsThreshold first, then the millisecond and word-count fields, consuming bytes in
   * exactly the order write produced them.
   */
  override fun read(buf: ByteBuffer): EndpointConfig = EndpointConfig(
    speechRmsThreshold =
      FfiConverterDouble.read(
        buf,
      ),
    baseSilenceMs =
      FfiConverterUInt.read(
        buf,
      ),
    fastSilenceMs =
      FfiConverterUInt.read(
        buf,
      ),
    fastMinWords =
      FfiConverterUInt.read(
        buf,
      ),
    partialStallMs =
      FfiConverterUInt.read(
        buf,
      ),
  )

  /**
   * The total is the sum of each field's encoded size, so adding a field means updating this sum
   * as well as read and write.
   */
  override fun allocationSize(value: EndpointConfig) = (
        FfiConverterDouble.allocationSize(value.speechRmsThreshold) +
        FfiConverterUInt.allocationSize(value.baseSilenceMs) +
        FfiConverterUInt.allocationSize(value.fastSilenceMs) +
        FfiConverterUInt.allocationSize(value.fastMinWords) +
        FfiConverterUInt.allocationSize(value.partialStallMs)
  )

  override fun write(value: EndpointConfig, buf: ByteBuffer) {
    FfiConverterDouble.write(value.speechRmsThreshold, buf)
    FfiConverterUInt.write(value.baseSilenceMs, buf)
    FfiConverterUInt.write(value.fastSilenceMs, buf)
    FfiConverterUInt.write(value.fastMinWords, buf)
    FfiConverterUInt.write(value.partialStallMs, buf)
  }
}
