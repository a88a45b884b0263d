/*
 * Defines four environment labels, three LOOKS_ verdicts plus UNKNOWN; the empty companion object
 * lets extension functions attach to the enum type.
 */
package com.zennelor.glasses.core

enum class EnvironmentClassification {
    LOOKS_PRODUCTION,
    LOOKS_BETA,
    LOOKS_DEVELOPMENT,
    UNKNOWN,
    ;

    companion object
}
