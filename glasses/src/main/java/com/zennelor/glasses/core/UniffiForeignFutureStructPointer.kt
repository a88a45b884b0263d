/*
 * Carries a native Pointer result, null by default, together with its call status as a JNA struct,
 * for a foreign future's completion; FieldOrder fixes the native layout, return value first.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructPointer(
    @JvmField internal var returnValue: com.sun.jna.Pointer? = null,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  /**
   * Passed by value in native calls, through Structure.ByValue.
   */
  class UniffiByValue(
      returnValue: com.sun.jna.Pointer? = null,
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) : UniffiForeignFutureStructPointer(returnValue, callStatus), Structure.ByValue

  /**
   * Assigns both fields from other, in field order.
   */
  internal fun uniffiSetValue(other: UniffiForeignFutureStructPointer) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
