package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.LocalVoiceSynthesizer
import kotlinx.coroutines.CoroutineScope

/** Warms the synth at connect. Best-effort; failures are ignored. */
internal class ConnectWarmUp(
  private val synth: LocalVoiceSynthesizer,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // Warm-up runs inline in the caller's coroutine, and any thrown error is dropped.
    runCatching { synth.warmUp() }
  }
}
