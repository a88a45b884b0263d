package com.zennelor.glasses.core

/**
 * [language] is a language tag used by the STT. Default "en-US".
 * [partial] controls whether `Transcript.Partial` events are surfaced
 * ahead of the final segments (default true).
 */
public data class TranscriptionConfig(
    public val language: String = "en-US",
    public val partial: Boolean = true,
)
