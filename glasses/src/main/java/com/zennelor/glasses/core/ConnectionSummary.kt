package com.zennelor.glasses.core

/** The status row summary on the connection surface — the headline + optional help line. */
data class ConnectionSummary(
    var headline: String,
    var help: String?,
) {
    /**
     * Empty companion is a receiver for extension members.
     */
    companion object
}
