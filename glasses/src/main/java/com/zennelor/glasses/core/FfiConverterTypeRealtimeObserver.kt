/*
 * Declares the RealtimeObserver converter by reusing FfiConverterCallbackInterface, adding no
 * members.
 */
package com.zennelor.glasses.core

object FfiConverterTypeRealtimeObserver: FfiConverterCallbackInterface<RealtimeObserver>()
