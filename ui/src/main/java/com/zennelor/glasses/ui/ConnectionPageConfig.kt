package com.zennelor.glasses.ui

/**
 * Configuration for the connection page.
 *
 * [sections] controls which sections of the page are shown.
 */
data class ConnectionPageConfig(
    val sections: SectionVisibility = SectionVisibility(),
)
