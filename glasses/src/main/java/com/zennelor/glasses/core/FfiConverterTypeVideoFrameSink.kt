/*
 * Moves VideoFrameSink callbacks across the native boundary using the generic callback-interface
 * converter.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeVideoFrameSink: FfiConverterCallbackInterface<VideoFrameSink>()
