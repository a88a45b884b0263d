/*
 * Gives LogSink its converter by inheriting the callback-interface one unchanged.
 */
package com.zennelor.glasses.core

public object FfiConverterTypeLogSink : FfiConverterCallbackInterface<LogSink>()
