/*
 * Enumerates the three codec values HVC1, H264 and RAW.
 */
package com.zennelor.glasses.core

public enum class Codec {
    HVC1,
    H264,
    RAW,
    ;

    public companion object
}
