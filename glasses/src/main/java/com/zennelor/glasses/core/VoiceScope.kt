package com.zennelor.glasses.core

/**
 * Mode in which a [VoiceRegistration] is available.
 *
 * - [Always]      — available in both Active and Dormant.
 * - [WhenActive]  — only while the surface is Active.
 * - [WhenDormant] — only while Dormant.
 */
enum class VoiceScope {
    /**
     * Ordinals follow this declaration order, not the order listed above.
     */
    Always,
    WhenDormant,
    WhenActive,
}
