/*
 * Passes BleBridge callbacks across the boundary using inherited callback-interface handling.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeBleBridge: FfiConverterCallbackInterface<BleBridge>()
