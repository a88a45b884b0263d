package com.zennelor.glasses.core.impl

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * On a `speech_onset` message, reports a speech run to the provider and clears it again
 * after a short delay.
 */
internal class SpeechOnsetCollector(private val provider: LocalRealtimeProvider) : FlowCollector<JsonObject> {
  override suspend fun emit(value: JsonObject) {
    // A missing type is ignored, but a non-primitive type value throws here.
    val type = value["type"]?.jsonPrimitive?.contentOrNull
    if (type == "speech_onset") {
      provider.onSpeechRun(600u)
      // Collection is suspended during the delay, so the next message waits about 900 ms.
      delay(900)
      provider.onSpeechRun(0u)
    }
  }
}
