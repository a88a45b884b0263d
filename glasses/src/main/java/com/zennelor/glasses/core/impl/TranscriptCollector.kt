/*
 * Forwards each transcript a collected flow emits straight to the provider's transcript handler.
 */
package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.Transcript
import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptCollector(private val provider: LocalRealtimeProvider) : FlowCollector<Transcript> {
  override suspend fun emit(value: Transcript) = provider.onTranscript(value)
}
