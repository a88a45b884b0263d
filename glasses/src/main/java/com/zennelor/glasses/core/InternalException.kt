package com.zennelor.glasses.core

/** A failure inside the binding layer itself: a bad handle, or a call error with no error type. */
class InternalException(message: String) : kotlin.Exception(message)
