package com.zennelor.glasses.core

/**
 * Structured error with a stable `code` and a message.
 */
data class BridgeError(
    var code: String,
    var message: String,
) {
    /**
     * Empty companion lets extensions on BridgeError.Companion add factory functions.
     */
    companion object
}
