package com.zennelor.glasses.core

/** Optional corner radii for page elements. */
public data class PageShapeTokens(
    var cardCornerRadius: Float?,
    var sectionCornerRadius: Float?,
    var chipCornerRadius: Float?
) {
    /**
     * Empty; extensions on PageShapeTokens.Companion become callable through the type name.
     */
    internal companion object {}
}
