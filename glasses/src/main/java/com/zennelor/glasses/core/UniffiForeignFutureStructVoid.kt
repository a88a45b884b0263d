/*
 * A JNA structure with a single call status field and no return value, plus a by-value variant and
 * a field copier.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureStructVoid(
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) : UniffiForeignFutureStructVoid(callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructVoid) {
    // This assigns the reference, so this structure and other then share one callStatus object.
    callStatus = other.callStatus
  }
}
