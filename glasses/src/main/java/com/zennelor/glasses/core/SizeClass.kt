/*
 * Three size classes whose ordinals run STANDARD 0, COMPACT 1, MINIMAL 2.
 */
package com.zennelor.glasses.core

enum class SizeClass { STANDARD, COMPACT, MINIMAL;

    companion object
}
