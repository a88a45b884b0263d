/*
 * Holds nullable, mutable font family, integer weight and float size for page text.
 */
package com.zennelor.glasses.core

/** Optional typography tokens. */
public data class PageTextStyleTokens(
    var family: String?,
    var weight: Int?,
    var size: Float?
) {
    internal companion object {}
}
