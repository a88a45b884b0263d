/*
 * Holds one photo's mutable uri, pixel size, format and EXIF text; uri and exif may be null.
 */
package com.zennelor.glasses.core

// =================
// Photos
// =================

data class Photo(
    var uri: String?,
    var width: Int,
    var height: Int,
    var format: PhotoFormat,
    var exif: String?
) {
    companion object {}
}
