/*
 * A JNA table of five nullable function pointers for connect, writeTx, writeAudio, disconnect and
 * freeing, with a by-value variant and a copier that moves every pointer across.
 */
package com.zennelor.glasses.core

import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Slots are matched by position, so this order must equal the native table's; swapping writeTx and
 * writeAudio would route each write to the other callback.
 */
@Structure.FieldOrder("connect", "writeTx", "writeAudio", "disconnect", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceBleBridge(
    @JvmField internal var connect: UniffiCallbackInterfaceBleBridgeMethod0? = null,
    @JvmField internal var writeTx: UniffiCallbackInterfaceBleBridgeMethod1? = null,
    @JvmField internal var writeAudio: UniffiCallbackInterfaceBleBridgeMethod2? = null,
    @JvmField internal var disconnect: UniffiCallbackInterfaceBleBridgeMethod3? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure() {
  class UniffiByValue(
      connect: UniffiCallbackInterfaceBleBridgeMethod0? = null,
      writeTx: UniffiCallbackInterfaceBleBridgeMethod1? = null,
      writeAudio: UniffiCallbackInterfaceBleBridgeMethod2? = null,
      disconnect: UniffiCallbackInterfaceBleBridgeMethod3? = null,
      uniffiFree: UniffiCallbackInterfaceFree? = null,
  ) : UniffiVTableCallbackInterfaceBleBridge(connect, writeTx, writeAudio, disconnect, uniffiFree), Structure.ByValue

  /**
   * This copies the references, not the callbacks behind them, so both tables then invoke the same
   * objects.
   */
  internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceBleBridge) {
    connect = other.connect
    writeTx = other.writeTx
    writeAudio = other.writeAudio
    disconnect = other.disconnect
    uniffiFree = other.uniffiFree
  }
}
