package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.LocalVoiceSynthesizer
import kotlinx.coroutines.CoroutineScope

/** Warms the synth at session start. Best-effort; failures are ignored. */
internal class StartWarmUp(private val synth: LocalVoiceSynthesizer) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // Suspends the caller until warm-up finishes or fails, then discards the result.
    runCatching { synth.warmUp() }
  }
}
