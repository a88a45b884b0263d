package com.zennelor.glasses.local

import com.zennelor.glasses.core.assistant.LocalModelRequirement
import com.zennelor.glasses.core.assistant.SpeakableBrainError

/** Download/readiness failure — [spokenMessage] carries a short sentence for the user. */
class LocalModelRequiredException(
    message: String,
    override val spokenMessage: String,
    override val modelId: String,
    override val requirementReason: LocalModelRequirement.Reason,
) : Exception(message), SpeakableBrainError, LocalModelRequirement
