/*
 * Binds TranscriptSink to the inherited callback-interface conversion, adding no behaviour.
 */
package com.zennelor.glasses.core

object FfiConverterTypeTranscriptSink: FfiConverterCallbackInterface<TranscriptSink>(
)
