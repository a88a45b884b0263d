/*
 * Passes BrilliantObserver callbacks across the boundary via inherited callback-interface
 * handling.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeBrilliantObserver: FfiConverterCallbackInterface<BrilliantObserver>()
