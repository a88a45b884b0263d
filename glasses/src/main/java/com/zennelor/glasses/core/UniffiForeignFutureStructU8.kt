/*
 * A JNA structure pairing an 8-bit result with a call status, with a by-value variant and a field
 * copier.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Byte is signed, so a native byte of 200 reads here as -56 and 255 reads as -1.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU8(
    @JvmField internal var returnValue: Byte = 0.toByte(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Byte = 0.toByte(),
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) : UniffiForeignFutureStructU8(returnValue, callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructU8) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
