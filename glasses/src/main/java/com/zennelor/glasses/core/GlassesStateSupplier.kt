package com.zennelor.glasses.core

/**
 * Supplies a snapshot of the current interaction line. Host apps implement this.
 */
fun interface GlassesStateSupplier {
    /**
     * Current interaction line (what the user and wearer are doing). Return null if there is no
     * active interaction.
     */
    fun currentLine(): String?

    companion object
}
