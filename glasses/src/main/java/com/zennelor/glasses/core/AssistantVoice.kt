package com.zennelor.glasses.core

/**
 * A voice offered by a TTS provider.
 */
data class AssistantVoice(
    var id: String,
    var label: String,
    var provider: String,
) {
    /**
     * The empty companion lets extension functions be declared on AssistantVoice itself.
     */
    companion object
}
