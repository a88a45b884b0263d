/*
 * A JNA structure pairing a 32-bit result with a call status, plus a by-value variant and
 * uniffiSetValue, which copies another instance's fields into this one.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Int is signed, so a native value with all 32 bits set reads here as -1.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU32(
    @JvmField internal var returnValue: Int = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Int = 0,
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) : UniffiForeignFutureStructU32(returnValue, callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructU32) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
