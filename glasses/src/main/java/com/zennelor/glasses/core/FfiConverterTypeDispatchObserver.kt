package com.zennelor.glasses.core

// FfiConverter for the DispatchObserver callback interface
object FfiConverterTypeDispatchObserver: FfiConverterCallbackInterface<DispatchObserver>()
