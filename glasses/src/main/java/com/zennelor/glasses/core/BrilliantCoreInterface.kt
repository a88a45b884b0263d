package com.zennelor.glasses.core

/**
 * Core of a Brilliant device link. The on* methods carry link events and inbound packets into the
 * core. The other methods are the calls that drive the device.
 */
interface BrilliantCoreInterface {

    /** Start a connection attempt. */
    fun connect(nameFilter: String?)

    /** Tear the link down. */
    fun disconnect()

    /** The connected device, or null while disconnected. */
    fun device(): BrilliantDevice?

    /** Called when the link is established. */
    fun onConnected(info: LinkInfo)

    /** Called when the link is lost. */
    fun onDisconnected()

    /** Deliver an inbound packet from the device. */
    fun onPacket(packet: ByteArray)

    /** Send a single message with the given type code to the device. */
    fun sendMessage(code: UByte, payload: ByteArray)

    /** Ask the device to take a photo at the given resolution. */
    fun capturePhoto(resolution: Resolution)

    /** Start streaming the device microphone at the given sampling rate. */
    fun startMicrophone(sampleRateKhz: UByte)

    /** Stop the device microphone stream. */
    fun stopMicrophone()

    /** Render a UI tree on the display. */
    fun showDisplay(root: DisplayNode, focusedId: String?): Rendered

    /** Clear whatever is on the display. */
    fun clearDisplay()

    /** Send PCM audio to the device. */
    fun sendAudio(pcm: ByteArray)

    /** Send Lua source to the device. */
    fun sendLua(source: String)

    /**
     * Empty companion so extension functions can be declared on the interface type itself.
     */
    companion object
}
