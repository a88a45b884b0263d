/*
 * JNA callback that takes only a handle, with no out pointer or call status.
 */
package com.zennelor.glasses.core

import com.sun.jna.Callback

/**
 * @suppress
 */
fun interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long, )
}
