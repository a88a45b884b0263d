/*
 * Closes the active stream session by delegating straight to teardownStreamNow.
 */
package com.zennelor.glasses.meta

/** Tears down the current stream session. */
internal suspend fun MetaHardwareBridge.closeStreamTask() {
    teardownStreamNow()
}
