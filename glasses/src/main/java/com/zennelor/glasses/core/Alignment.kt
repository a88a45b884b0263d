/*
 * Four alignment values: START, CENTER, END and STRETCH.
 */
package com.zennelor.glasses.core

enum class Alignment {
    START, CENTER, END, STRETCH;

    companion object
}
