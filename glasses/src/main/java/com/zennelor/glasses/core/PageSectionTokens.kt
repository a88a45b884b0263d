package com.zennelor.glasses.core

/** Optional visibility flags for the built-in sections. */
public data class PageSectionTokens(
    var capabilities: Boolean?,
    var toggles: Boolean?,
    var voiceCommands: Boolean?
) {
    /**
     * Empty; extensions on PageSectionTokens.Companion become callable through the type name.
     */
    internal companion object {}
}
