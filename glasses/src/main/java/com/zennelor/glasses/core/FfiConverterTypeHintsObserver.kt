/*
 * Binds HintsObserver to the generic FfiConverterCallbackInterface, adding no members of its own.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeHintsObserver: FfiConverterCallbackInterface<HintsObserver>()
