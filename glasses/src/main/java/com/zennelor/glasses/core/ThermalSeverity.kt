/*
 * Four thermal severity levels; enum compareTo ranks LIGHT lowest, CRITICAL highest.
 */
package com.zennelor.glasses.core

public enum class ThermalSeverity {
    LIGHT,
    MODERATE,
    SEVERE,
    CRITICAL,
    ;

    public companion object
}
