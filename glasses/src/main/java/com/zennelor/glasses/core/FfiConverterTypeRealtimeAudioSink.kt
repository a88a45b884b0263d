/*
 * Gets all conversion for the audio sink callback from the generic callback converter.
 */
package com.zennelor.glasses.core

@Suppress("NOTHING_TO_INLINE")
public object FfiConverterTypeRealtimeAudioSink: FfiConverterCallbackInterface<RealtimeAudioSink>()
