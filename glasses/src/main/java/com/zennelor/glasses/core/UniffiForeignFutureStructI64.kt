/*
 * Carries a Long result together with its call status as a JNA struct, for a foreign future's
 * completion; FieldOrder fixes the native layout, return value first.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI64(
    @JvmField internal var returnValue: Long = 0.toLong(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  /**
   * Passed by value in native calls, through Structure.ByValue.
   */
  class UniffiByValue(
      returnValue: Long = 0.toLong(),
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) : UniffiForeignFutureStructI64(returnValue, callStatus), Structure.ByValue

  /**
   * Assigns both fields from other, in field order.
   */
  internal fun uniffiSetValue(other: UniffiForeignFutureStructI64) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
