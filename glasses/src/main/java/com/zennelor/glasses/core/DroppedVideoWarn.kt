/*
 * A mutable record pairing an optional video url with a required reason.
 */
package com.zennelor.glasses.core

@Suppress("unused")
data class DroppedVideoWarn(
    var url: String?,
    var reason: String,
) {
    companion object
}
