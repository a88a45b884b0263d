/*
 * Groups one optional, mutable text style per page text role, such as section, status, meta,
 * trigger and capability labels.
 */
package com.zennelor.glasses.core

data class PageTypographyTokens(
    var sectionLabel: PageTextStyleTokens?,
    var statusLabel: PageTextStyleTokens?,
    var statusSub: PageTextStyleTokens?,
    var metaLabel: PageTextStyleTokens?,
    var metaValue: PageTextStyleTokens?,
    var triggerPhrase: PageTextStyleTokens?,
    var triggerBadge: PageTextStyleTokens?,
    var capabilityName: PageTextStyleTokens?,
) {
    /**
     * Empty companion lets extension functions be called on the type name.
     */
    companion object
}
