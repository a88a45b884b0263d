/*
 * Encodes a HostedAsset as its id string followed by its url string and reads them back in that
 * order. allocationSize sums the two strings' sizes so the buffer can be sized before write.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeHostedAsset: FfiConverterRustBuffer<HostedAsset> {
  override fun read(buf: ByteBuffer): HostedAsset {
      return HostedAsset(
          id = FfiConverterString.read(buf),
          url = FfiConverterString.read(buf),
      )
  }

  override fun allocationSize(value: HostedAsset): ULong {
      return (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.url)
      )
  }

  override fun write(value: HostedAsset, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.url, buf)
  }
}
