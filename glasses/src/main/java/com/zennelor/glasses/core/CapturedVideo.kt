/*
 * Mutable record of a captured video; its uri may be null.
 */
package com.zennelor.glasses.core

public data class CapturedVideo(
    public var uri: String?,
    public var durationMs: Long,
    public var width: Int,
    public var height: Int,
    public var format: VideoFormat
) {
    public companion object
}
