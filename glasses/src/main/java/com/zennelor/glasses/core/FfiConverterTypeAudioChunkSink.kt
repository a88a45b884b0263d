/*
 * Passes AudioChunkSink callbacks across the boundary through the shared callback-interface
 * converter.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeAudioChunkSink: FfiConverterCallbackInterface<AudioChunkSink>()
