/*
 * Renders a compact pill that shows the assistant session's state. The public composable reads the
 * active session from the glasses object and collects its state flow. It also derives a provider
 * label and an optional voice, then passes these plain values to a private content composable.
 * That composable maps each state to a dot colour, a background tint and a text label. The dot
 * pulses for in-progress states, and a monospace suffix appears only in the Active state (provider
 * details) or the Dormant state (wake hint).
 */
package com.zennelor.glasses.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennelor.glasses.core.ZennelorGlasses
import com.zennelor.glasses.core.assistant.AssistantProvider
import com.zennelor.glasses.core.assistant.AssistantState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live status badge for the assistant session.
 *
 * Observes the active session's state and its provider (model and, for a
 * managed provider, voice) to show a single-glance state line, e.g.:
 *
 *   Listening  managed (model) · voice
 *   Waking…
 *   Asleep  say wake phrase
 *   Assistant off
 *
 * Drop into any screen.
 */
@Composable
fun AssistantStatusBadge(
    glasses: ZennelorGlasses,
    modifier: Modifier = Modifier,
) {
    val session = glasses.assistant.activeSession
    // collectAsState recomposes the badge on each emitted state. With no session, the fixed Idle
    // flow is collected instead, so the badge reads "Assistant off".
    val state by (session?.state ?: NoSessionState).collectAsState()
    // Null when there is no session; otherwise text such as "managed (m)" built from the
    // provider's model.
    val providerLabel = session?.config?.provider?.let { providerLabel(it) }
    // Voice is non-null only for a Managed (or the older OpenAi) provider. For any other provider
    // the suffix shows just the provider label.
    val voice = when (val p = session?.config?.provider) {
        is AssistantProvider.Managed -> p.voice
        is AssistantProvider.OpenAi -> p.voice
        else -> null
    }
    AssistantStatusBadgeContent(
        state = state,
        providerName = providerLabel,
        voice = voice,
        modifier = modifier,
    )
}

/** Pure UI surface used by [AssistantStatusBadge]. */
@Composable
private fun AssistantStatusBadgeContent(
    state: AssistantState,
    providerName: String?,
    voice: String?,
    modifier: Modifier = Modifier,
) {
    // This when is used as a value, so every state needs a branch. A new AssistantState value will
    // not compile until it gets a colour, tint and label here. Dormant and Sleeping share
    // blue-gray, while Idle, Stopping and Stopped share gray.
    val (color, bg, label) = when (state) {
        AssistantState.Idle -> Triple(GRAY, GRAY_BG, "Assistant off")
        AssistantState.Dormant -> Triple(BLUE_GRAY, BLUE_GRAY_BG, "Asleep")
        AssistantState.Activating -> Triple(BLUE, BLUE_BG, "Waking…")
        AssistantState.Active -> Triple(PURPLE, PURPLE_BG, "Listening")
        AssistantState.Reconnecting -> Triple(AMBER, AMBER_BG, "Reconnecting…")
        AssistantState.Sleeping -> Triple(BLUE_GRAY, BLUE_GRAY_BG, "Going to sleep…")
        AssistantState.Stopping -> Triple(GRAY, GRAY_BG, "Stopping…")
        AssistantState.Stopped -> Triple(GRAY, GRAY_BG, "Assistant ended")
    }

    // Only Active, Activating and Reconnecting pulse. Every other state keeps the dot fully
    // opaque.
    val pulse = (state == AssistantState.Active ||
        state == AssistantState.Activating ||
        state == AssistantState.Reconnecting)
    // The pulse animation only runs while the state is pulsing.
    val pulseAlpha = if (pulse) {
        val transition = rememberInfiniteTransition(label = "assistant_badge_pulse")
        // Alpha moves from 1 to 0.45 over 800 ms, then reverses, so one full fade-out-and-back
        // cycle takes 1.6 s.
        val alpha by transition.animateFloat(
            initialValue = 1f,
            targetValue = 0.45f,
            animationSpec = infiniteRepeatable(
                animation = tween(800),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "assistant_badge_pulse_alpha",
        )
        alpha
    } else {
        1f
    }

    // Branch order matters. Dormant is tested first so its hint shows even though it is not
    // Active, and every other non-Active state gets no suffix. Example: Active with provider
    // "managed (m)" and voice "v" gives "managed (m) · v". The same state with no voice gives just
    // "managed (m)".
    val suffix = when {
        state == AssistantState.Dormant -> "say wake phrase"
        state != AssistantState.Active -> null
        providerName == null -> null
        voice == null -> providerName
        else -> "$providerName · $voice"
    }

    val labelText = label

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Alpha is applied before clip and background, so the fade covers the drawn dot.
        Box(
            modifier = Modifier
                .size(8.dp)
                .alpha(pulseAlpha)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = labelText,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp),
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (suffix != null) {
            // The Row's 6 dp spacing applies on both sides of this 2 dp spacer. The
            // label-to-suffix gap is therefore 14 dp, against 6 dp between the dot and the label.
            Spacer(Modifier.width(2.dp))
            Text(
                text = suffix,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Covers the three provider kinds. Mock shows no model, and each of the other two shows its model
 * in parentheses.
 */
private fun providerLabel(p: AssistantProvider): String = when (p) {
    is AssistantProvider.Managed -> "managed (${p.model})"
    is AssistantProvider.OpenAi -> "openai (${p.model})"
    is AssistantProvider.Mock -> "mock"
}

// Dot and background colours per state.
private val GRAY = Color(0xFF8A8D99)
/**
 * Each background uses the same RGB as its dot colour with alpha 0x1A (26 of 255, about 10%),
 * giving a faint tint of the dot colour.
 */
private val GRAY_BG = Color(0x1A8A8D99)
private val BLUE_GRAY = Color(0xFF6B7AB0)
private val BLUE_GRAY_BG = Color(0x1A6B7AB0)
private val BLUE = Color(0xFF60A5FA)
private val BLUE_BG = Color(0x1A60A5FA)
private val PURPLE = Color(0xFFA855F7)
private val PURPLE_BG = Color(0x1AA855F7)
private val AMBER = Color(0xFFF59E0B)
private val AMBER_BG = Color(0x1AF59E0B)

/**
 * One shared flow created once at file level. Nothing shown here changes its value, so it always
 * reports Idle.
 */
private val NoSessionState: StateFlow<AssistantState> =
    MutableStateFlow(AssistantState.Idle)
