package com.zennelor.glasses.core

/**
 * The composed tokens the connection phases render.
 */
data class ConnectionPageTokens(
    /** The schema version used. */
    var schemaVersion: Int,
    /** True when the runtime config declared a schema newer than this consumer supports. */
    var unknownSchema: Boolean,
    /** The section bodies. */
    var sections: PageSectionTokens?,
    var colors: PageColorTokens?,
    var typography: PageTypographyTokens?,
    var shapes: PageShapeTokens?,
) {
    /**
     * Empty companion is an extension receiver. Var fields mean equality and hashCode change after
     * mutation.
     */
    companion object
}
