/*
 * Photo request settings, defaulting to MEDIUM resolution JPEG with dedicatedCapture off.
 */
package com.zennelor.glasses.core

data class PhotoConfig(
    val resolution: Resolution = Resolution.MEDIUM,
    val format: PhotoFormat = PhotoFormat.JPEG,
    val dedicatedCapture: Boolean = false
)
