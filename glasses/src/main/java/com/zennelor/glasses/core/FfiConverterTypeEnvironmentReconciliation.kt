/*
 * Serializes EnvironmentReconciliation as the effective ZennelorEnvironment followed by an
 * optional mismatchReason string, delegating each part to its own converter.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

internal object FfiConverterTypeEnvironmentReconciliation : FfiConverterRustBuffer<EnvironmentReconciliation> {
  /**
   * The environment is read before the optional string, mirroring write, since each read picks up
   * where the previous one stopped.
   */
  override fun read(buf: ByteBuffer): EnvironmentReconciliation = EnvironmentReconciliation(
    effective =
      FfiConverterTypeZennelorEnvironment.read(
        buf,
      ),
    mismatchReason =
      FfiConverterOptionalString.read(
        buf,
      ),
  )

  override fun allocationSize(value: EnvironmentReconciliation) = (
        FfiConverterTypeZennelorEnvironment.allocationSize(value.effective) +
        FfiConverterOptionalString.allocationSize(value.mismatchReason)
  )

  override fun write(value: EnvironmentReconciliation, buf: ByteBuffer) {
    FfiConverterTypeZennelorEnvironment.write(value.effective, buf)
    FfiConverterOptionalString.write(value.mismatchReason, buf)
  }
}
