/*
 * Mutable record of a captured photo; its uri may be null.
 */
package com.zennelor.glasses.core

public data class CapturedPhoto(
    public var uri: String?,
    public var width: Int,
    public var height: Int,
    public var format: PhotoFormat
) {
    public companion object
}
