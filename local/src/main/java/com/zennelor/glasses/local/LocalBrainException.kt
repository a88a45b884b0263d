package com.zennelor.glasses.local

import com.zennelor.glasses.core.assistant.SpeakableBrainError

/** Typed engine failure carrying a sentence suitable for speaking. */
class LocalBrainException(
    message: String,
    override val spokenMessage: String,
) : Exception(message), SpeakableBrainError
