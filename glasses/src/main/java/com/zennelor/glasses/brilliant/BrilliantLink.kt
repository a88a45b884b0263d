package com.zennelor.glasses.brilliant

import com.zennelor.glasses.core.BrilliantCore
import com.zennelor.glasses.core.BrilliantDevice

/**
 * Consumer-facing handle to one Brilliant link: the shared [BrilliantCore] plus its platform bridge.
 */
public class BrilliantLink internal constructor(
    private val core: BrilliantCore,
    private val bridge: AndroidBleBridge,
) {
    /**
     * Connect to a Brilliant device. Scans for the Brilliant service; pass a [nameFilter] to pin
     * a specific advertised name.
     */
    public fun connect(nameFilter: String? = null): Unit = core.connect(nameFilter)

    /** Disconnect the link through the core. */
    public fun disconnect(): Unit = core.disconnect()

    /** The device snapshot reported by the core, or null when there is none. See [BrilliantDevice]. */
    public fun device(): BrilliantDevice? = core.device()

    /** Run [source] as a Lua chunk on the connected device. */
    public fun sendLua(source: String): Unit = core.sendLua(source)

    /** Send one message with message [code] and [payload] through the core. */
    public fun sendMessage(code: UByte, payload: ByteArray): Unit = core.sendMessage(code, payload)

    /** Send audio bytes ([pcm]) toward the glasses through the core. */
    public fun sendAudio(pcm: ByteArray): Unit = core.sendAudio(pcm)

    /** Detach the bridge. */
    public fun close() = bridge.disconnect()
}
