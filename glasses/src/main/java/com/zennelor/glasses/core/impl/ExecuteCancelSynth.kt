/*
 * Adapts the synthesizer's cancel call into a suspend effect over a coroutine scope, which it
 * leaves unused.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.assistant.LocalVoiceSynthesizer
import kotlinx.coroutines.CoroutineScope

/** Cancel in-flight synth. */
internal class ExecuteCancelSynth(private val synth: LocalVoiceSynthesizer) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) = synth.cancel()
}
