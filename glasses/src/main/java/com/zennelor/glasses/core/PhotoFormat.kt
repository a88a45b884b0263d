/*
 * Lists the two encodings a Photo or PhotoConfig can carry: JPEG and HEIC.
 */
package com.zennelor.glasses.core

enum class PhotoFormat {
    JPEG, HEIC;
    companion object {}
}
