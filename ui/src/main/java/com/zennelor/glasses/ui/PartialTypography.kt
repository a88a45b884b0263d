/*
 * Holds optional per-role text style overrides and layers them onto a complete
 * Appearance.Typography to build a new full typography. Each non-null override is passed its
 * matching base style through its own merge, and a null role keeps the base style unchanged.
 */
package com.zennelor.glasses.ui

data class PartialTypography(
    val sectionLabel: PartialTextStyle?,
    val statusLabel: PartialTextStyle?,
    val statusSub: PartialTextStyle?,
    val metaLabel: PartialTextStyle?,
    val metaValue: PartialTextStyle?,
    val triggerPhrase: PartialTextStyle?,
    val triggerBadge: PartialTextStyle?,
    val capabilityName: PartialTextStyle?,
    val pairingCode: PartialTextStyle? = null
) {
    /**
     * Roles are resolved independently: supplying only statusLabel changes that one style and
     * copies every other role straight from base. Omitting pairingCode leaves it null, so
     * base.pairingCode is kept.
     */
    fun merge(base: Appearance.Typography) = Appearance.Typography(
        sectionLabel    = sectionLabel?.merge(base.sectionLabel)       ?: base.sectionLabel,
        statusLabel     = statusLabel?.merge(base.statusLabel)         ?: base.statusLabel,
        statusSub       = statusSub?.merge(base.statusSub)             ?: base.statusSub,
        metaLabel       = metaLabel?.merge(base.metaLabel)             ?: base.metaLabel,
        metaValue       = metaValue?.merge(base.metaValue)             ?: base.metaValue,
        triggerPhrase   = triggerPhrase?.merge(base.triggerPhrase)     ?: base.triggerPhrase,
        triggerBadge    = triggerBadge?.merge(base.triggerBadge)       ?: base.triggerBadge,
        capabilityName  = capabilityName?.merge(base.capabilityName)   ?: base.capabilityName,
        pairingCode     = pairingCode?.merge(base.pairingCode)         ?: base.pairingCode
    )
}
