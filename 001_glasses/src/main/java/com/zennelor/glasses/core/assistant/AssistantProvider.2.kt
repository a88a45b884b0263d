package com.zennelor.glasses.core.assistant

/** Normalize client-side provider variants: [AssistantProvider.OpenAi] maps to [AssistantProvider.Managed]. */
internal fun AssistantProvider.normalized(): AssistantProvider = when (this) {
    is AssistantProvider.OpenAi -> AssistantProvider.Managed(model, voice, turnDetection, reasoningEffort)
    else -> this
}
