/*
 * Passes WebSocketBridge callbacks to native code as Long handles held in the inherited handle
 * map.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeWebSocketBridge: FfiConverterCallbackInterface<WebSocketBridge>()
