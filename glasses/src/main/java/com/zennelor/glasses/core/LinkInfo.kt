/*
 * Holds a link's MTU, whether it has audio output, and an optional name.
 */
package com.zennelor.glasses.core

data class LinkInfo(
    var mtu: UShort,
    var hasAudioOut: Boolean,
    var name: String?,
) {
    companion object
}
