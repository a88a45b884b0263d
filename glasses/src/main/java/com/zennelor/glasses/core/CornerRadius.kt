/*
 * Names three corner-radius levels: none, small and medium.
 */
package com.zennelor.glasses.core

enum class CornerRadius {
    NONE, SMALL, MEDIUM;

    companion object
}
