/*
 * Four transcript source identifiers; enum ordinals follow declared order, APPLE_STT first.
 */
package com.zennelor.glasses.core

public enum class TranscriptSource {
    APPLE_STT,
    GOOGLE_STT,
    WEB_SPEECH_API,
    WHISPER_BROWSER,
    ;

    public companion object
}
