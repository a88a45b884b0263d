/*
 * Converts GlassesStateSupplier callback objects using only the inherited
 * FfiConverterCallbackInterface logic.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeGlassesStateSupplier :
    FfiConverterCallbackInterface<GlassesStateSupplier>()
