/*
 * A JNA structure pairing a 64-bit result with a call status; UniffiByValue is the variant that
 * JNA passes by value rather than by pointer.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Long is signed, so a native value with all 64 bits set reads as -1, and this field order must
 * match the native layout.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
    @JvmField internal var returnValue: Long = 0.toLong(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Long = 0.toLong(),
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) : UniffiForeignFutureStructU64(returnValue, callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructU64) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
