/*
 * Holds eleven nullable, mutable UInt color slots for a page, with equality and copy generated by
 * the data class.
 */
package com.zennelor.glasses.core

/** Optional color tokens for a page. */
public data class PageColorTokens(
    var primary: UInt?,
    var surface: UInt?,
    var surfaceVariant: UInt?,
    var onSurface: UInt?,
    var onSurfaceSecondary: UInt?,
    var onSurfaceMuted: UInt?,
    var accent: UInt?,
    var success: UInt?,
    var warning: UInt?,
    var error: UInt?,
    var divider: UInt?
) {
    /**
     * The empty companion lets module code declare extensions on PageColorTokens.Companion.
     */
    internal companion object {}
}
