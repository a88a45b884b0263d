package com.zennelor.glasses.core.impl

/** Runs the named tool with its JSON arguments, yielding the reply text. */
internal class BeginInferenceReply(
  private val provider: LocalRealtimeProvider,
) : suspend (String, String) -> String {
  /**
   * Nothing is caught here, so whatever runTool throws reaches the caller.
   */
  override suspend operator fun invoke(name: String, argsJson: String): String = provider.runTool(name, argsJson)
}
