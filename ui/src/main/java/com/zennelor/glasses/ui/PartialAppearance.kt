package com.zennelor.glasses.ui

/**
 * Sparse appearance overlay used to assemble an [Appearance]. The
 * library's authoritative API takes a fully populated [Appearance];
 * partial application is the implementor's responsibility when
 * constructing themes.
 */
public data class PartialAppearance(
    val colors: PartialColors?,
    val typography: PartialTypography?,
    val shapes: PartialShapes?,
) {
    /**
     * Apply this partial overlay over the supplied [base] appearance,
     * returning a fully populated [Appearance].
     *
     * If a property is `null` on this overlay, the [base] value for
     * that property is used.
     */
    public fun merge(base: Appearance): Appearance = Appearance(
        colors = colors?.merge(base.colors) ?: base.colors,
        typography = typography?.merge(base.typography) ?: base.typography,
        shapes = shapes?.merge(base.shapes) ?: base.shapes,
    )

}
