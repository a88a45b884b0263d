/*
 * A minimal handle for one recognition run, which callers start and later cancel.
 */
package com.zennelor.glasses.core.runtime

interface SttSession {
    fun start()
    fun cancel()
}
