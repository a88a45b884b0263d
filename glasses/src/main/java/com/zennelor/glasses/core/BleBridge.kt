package com.zennelor.glasses.core

/**
 * BLE transport to the glasses.
 */
interface BleBridge {
    /**
     * nameFilter may be null; its effect is left to each implementation.
     */
    fun connect(nameFilter: String?)
    fun disconnect()

    /** Write a complete tx packet. */
    fun writeTx(packet: ByteArray)

    /** Write a complete audio packet. */
    fun writeAudio(packet: ByteArray)

    companion object {
    }
}
