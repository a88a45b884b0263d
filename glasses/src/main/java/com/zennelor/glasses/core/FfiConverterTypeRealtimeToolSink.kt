/*
 * Declares the RealtimeToolSink converter by reusing FfiConverterCallbackInterface, adding no
 * members.
 */
package com.zennelor.glasses.core

object FfiConverterTypeRealtimeToolSink: FfiConverterCallbackInterface<RealtimeToolSink>()
