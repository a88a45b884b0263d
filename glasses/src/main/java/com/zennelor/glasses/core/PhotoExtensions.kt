package com.zennelor.glasses.core

import android.graphics.Bitmap

/**
 * Load the photo at [Photo.uri] as an Android [Bitmap] through
 * [Photos.loadBitmap], or null if the photo has no uri.
 */
suspend fun Photo.loadBitmap(): Bitmap? {
    // Copied to a local because the mutable uri property cannot be smart-cast to non-null.
    val uri = uri ?: return null
    return Photos.loadBitmap(uri)
}
