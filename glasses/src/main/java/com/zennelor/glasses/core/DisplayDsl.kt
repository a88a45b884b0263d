package com.zennelor.glasses.core

/**
 * DSL marker — prevents outer-scope names from leaking into nested lambda
 * scopes.
 */
@DslMarker
public annotation class DisplayDsl
