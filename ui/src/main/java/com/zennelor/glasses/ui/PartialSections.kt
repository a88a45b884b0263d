package com.zennelor.glasses.ui

/**
 * Variant of SectionVisibility — all fields nullable.
 * [merge] takes each missing flag from the given base.
 */
data class PartialSections(
    val capabilities: Boolean?,
    val toggles: Boolean?,
    val voiceCommands: Boolean?,
) {
    /**
     * Only null falls back; an explicit false still hides a section the base shows.
     */
    fun merge(base: SectionVisibility): SectionVisibility = SectionVisibility(
        capabilities = capabilities ?: base.capabilities,
        toggles = toggles ?: base.toggles,
        voiceCommands = voiceCommands ?: base.voiceCommands,
    )
}
