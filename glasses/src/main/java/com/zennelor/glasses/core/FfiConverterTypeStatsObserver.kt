/*
 * Handles StatsObserver callbacks entirely through inherited FfiConverterCallbackInterface
 * behaviour.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeStatsObserver : FfiConverterCallbackInterface<StatsObserver>()
