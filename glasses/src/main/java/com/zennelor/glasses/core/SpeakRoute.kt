package com.zennelor.glasses.core

/** Where a speak request is voiced: the system TTS, or the on-device synthesizer. */
enum class SpeakRoute {
    SYSTEM_TTS, LOCAL_SYNTH;

    companion object
}
