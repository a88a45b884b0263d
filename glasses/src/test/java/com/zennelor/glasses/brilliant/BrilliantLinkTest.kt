package com.zennelor.glasses.brilliant

import com.zennelor.glasses.core.BrilliantDevice
import com.zennelor.glasses.core.BrilliantException
import com.zennelor.glasses.core.BrilliantObserver
import com.zennelor.glasses.core.ClickAction
import com.zennelor.glasses.core.FocusStep
import com.zennelor.glasses.core.LinkState
import com.zennelor.glasses.core.waitUntil
import com.zennelor.stubs.brilliant.BrilliantGlassesStandIn
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrilliantLinkTest {

    /**
     * Only state changes are kept; every other callback is ignored. The list is read by the test
     * while callbacks add to it.
     */
    private class States : BrilliantObserver {
        val states = CopyOnWriteArrayList<LinkState>()
        override fun onStateChanged(state: LinkState) { states += state }
        override fun onPhoto(jpeg: ByteArray) {}
        override fun onAudio(pcm: ByteArray) {}
        override fun onAudioChunk(pcm: ByteArray) {}
        override fun onTap() {}
        override fun onClick(kind: ClickAction) {}
        override fun onImu(data: ByteArray) {}
        override fun onFocusStep(step: FocusStep) {}
        override fun onDeviceLog(line: String) {}
        override fun onHandshakeFailed(reason: String) {}
    }

    private val app = RuntimeEnvironment.getApplication()
    private val glasses = BrilliantGlassesStandIn(name = "Halo 21").install(app)

    @After
    fun close() = glasses.close()

    /** ZennelorBrilliant.link(): connect to READY, then Lua, a message and speaker audio reach the Halo. */
    @Test
    fun linkConnectsAndSends() {
        val observer = States()
        val link = ZennelorBrilliant.link(app, observer)
        link.connect()
        waitUntil { LinkState.READY in observer.states }
        // The list must hold exactly these three states, in this order, with nothing in between.
        assertEquals(listOf(LinkState.CONNECTING, LinkState.CONNECTED, LinkState.READY), observer.states)
        assertEquals(BrilliantDevice.HALO, link.device())

        val lua = "frame.display.text('" + "x".repeat(1200) + "', 1, 1)"
        link.sendLua(lua)
        // The message code must arrive as 0x42, with its three payload bytes unchanged.
        link.sendMessage(0x42u, byteArrayOf(1, 2, 3))
        val pcm = ByteArray(3000) { it.toByte() }
        link.sendAudio(pcm)
        waitUntil { glasses.lua.isNotEmpty() && glasses.messages.isNotEmpty() }
        assertEquals(listOf(lua), glasses.lua)
        assertEquals(0x42, glasses.messages.single().code)
        assertArrayEquals(byteArrayOf(1, 2, 3), glasses.messages.single().payload)
        assertArrayEquals(pcm, glasses.speakerPcm())

        link.disconnect()
        // After disconnect, device() returns null.
        assertEquals(null, link.device())
        try {
            link.sendLua("print(1)")
            // Reached only if sendLua did not throw; any exception other than NotConnected
            // propagates and fails the test.
            throw AssertionError("sendLua after disconnect")
        } catch (_: BrilliantException.NotConnected) {
        }
    }
}
