/*
 * Three resolution levels whose ordinals rise in declaration order, LOW to HIGH.
 */
package com.zennelor.glasses.core

public enum class Resolution {
    LOW,
    MEDIUM,
    HIGH,
    ;

    public companion object
}
