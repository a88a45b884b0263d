/*
 * Checks that the assistant status badge colours its status dot by the state of the active
 * session, by rendering the badge headless and reading the pixel at the dot's centre. Each test
 * gets fresh glasses on the simulated local transport and shuts them down afterwards. No real
 * session is driven into each state. withSession wraps the real assistant and a real session in
 * delegating objects that override only the active session and its state. It then rebuilds a
 * ZennelorGlasses around them, and renderBadge draws that instance on a dark box.
 */
package com.zennelor.glasses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennelor.glasses.core.TransportChoice
import com.zennelor.glasses.core.ZennelorConfig
import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.assistant.AssistantClient
import com.zennelor.glasses.core.assistant.AssistantConfig
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantSession
import com.zennelor.glasses.core.assistant.AssistantState
import com.zennelor.glasses.core.mainLooperRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantStatusBadgeTest {
    private lateinit var glasses: ZennelorGlasses

    @Before
    fun create() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        glasses = ZennelorGlasses.create(
            ZennelorConfig(appId = "com.example.app", applicationContext = app, transport = TransportChoice.Simulated.Local),
        )
    }

    @After
    fun shutdown() {
        mainLooperRun { glasses.shutdown() }
    }

    /** [glasses] with its assistant's active session fixed at [state], for [provider]. */
    private fun withSession(state: AssistantState, provider: AssistantProvider): ZennelorGlasses {
        // A real session with the given provider; the wrapper below forwards every member it does
        // not override to this one.
        val real = glasses.assistant.createSession(AssistantConfig(provider = provider))
        // Kotlin interface delegation keeps all of AssistantSession from the real session. Only
        // state is replaced, by a flow that holds the given value and never changes.
        val session = object : AssistantSession by real {
            override val state: StateFlow<AssistantState> = MutableStateFlow(state)
        }
        // The same delegation for the client. The badge sees the wrapper as the active session,
        // while the rest of the client is the original assistant.
        val assistant = object : AssistantClient by glasses.assistant {
            override val activeSession: AssistantSession = session
        }
        // `with(glasses)` makes each bare name below read the original instance's property. Only
        // the scope, a new one, and assistant differ. The arguments are positional, so they must
        // stay in the constructor's order.
        return with(glasses) {
            ZennelorGlasses(
                transport, transportChosen, selectionSource, CoroutineScope(SupervisorJob()), connection, camera,
                audio, display, runtime, toggles, voice, telemetry, observability, assistant, connectionConfig,
                usedCapabilities, eventLogger,
            )
        }
    }

    /** Renders the badge for [g] and returns the colour at the middle of its status dot. */
    private fun renderBadge(name: String, g: ZennelorGlasses): Int {
        // 800 x 100 px at density 2 is 400 x 50 dp, and CenterStart puts the badge at the vertical
        // middle, which is where the sample row `image.height / 2` = 50 is read.
        val image = renderPng(name, 800, 100) {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Box(Modifier.fillMaxSize().background(Color(0xFF0A0A0F)).padding(8.dp), contentAlignment = Alignment.CenterStart) {
                    AssistantStatusBadge(g)
                }
            }
        }
        // The badge is centred vertically; padding 8 dp + its own 10 dp, then the 8 dp dot: the
        // dot's centre is 22 dp (44 px at density 2) in.
        return image.argb(44, image.height / 2)
    }

    @Test
    fun withoutASessionTheBadgeReadsAssistantOff() {
        assertEquals(null, glasses.assistant.activeSession)
        // With no session the dot takes the same grey as Idle, Stopping and Stopped in the table
        // below.
        assertEquals(0xFF8A8D99.toInt(), renderBadge("assistant-badge-none", glasses))
    }

    @Test
    fun eachSessionStateHasItsDotColour() {
        val provider = AssistantProvider.Managed(model = "realtime-mini", voice = "alloy")
        // Several states share a colour (Dormant and Sleeping; Idle, Stopping and Stopped), so the
        // test checks each state's colour, not that the colours differ.
        val dot = mapOf(
            AssistantState.Idle to 0xFF8A8D99,
            AssistantState.Dormant to 0xFF6B7AB0,
            AssistantState.Activating to 0xFF60A5FA,
            AssistantState.Active to 0xFFA855F7,
            AssistantState.Reconnecting to 0xFFF59E0B,
            AssistantState.Sleeping to 0xFF6B7AB0,
            AssistantState.Stopping to 0xFF8A8D99,
            AssistantState.Stopped to 0xFF8A8D99,
        )
        // A state added to the enum without a colour here fails this line, instead of going
        // unchecked by the loop.
        assertEquals(AssistantState.entries.toSet(), dot.keys)
        for ((state, colour) in dot) {
            val seen = renderBadge("assistant-badge-${state.name.lowercase()}", withSession(state, provider))
            // `toInt()` keeps the low 32 bits of the Long literal, giving the negative Int that
            // `getRGB` returns for an opaque pixel. For example, 0xFFA855F7 becomes the Int with
            // alpha FF.
            assertEquals(state.name, colour.toInt(), seen)
        }
        // Each state writes its own render, named by the lower-case state name, and this checks
        // that one of them reached RENDER_DIR.
        assertTrue(java.io.File(RENDER_DIR, "assistant-badge-active.png").isFile)
    }
}
