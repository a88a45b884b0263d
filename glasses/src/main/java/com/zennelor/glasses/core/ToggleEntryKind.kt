/*
 * Two right-hand control kinds; ToggleEntry defaults its kind to Bool.
 */
package com.zennelor.glasses.core

public enum class ToggleEntryKind {
    Bool,
    ListeningModeEnum,
}
