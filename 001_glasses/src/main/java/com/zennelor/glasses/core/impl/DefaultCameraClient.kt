package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.CaptureError
import com.zennelor.glasses.core.ZennelorResult
import com.zennelor.glasses.core.Photo

// Ensures the returned photo carries a non-null, non-blank URI. An Ok result whose photo has
// no usable uri is turned into a typed error rather than passed through.
fun requireUsableUri(result: ZennelorResult<Photo, CaptureError>): ZennelorResult<Photo, CaptureError> {
    if (result is ZennelorResult.Ok) {
        val uri = result.value.uri
        // Null, empty and whitespace-only URIs are all rejected here.
        if (uri.isNullOrBlank()) {
            return ZennelorResult.Err(
                CaptureError.PlatformError(
                    "no_image_uri",
                    "capture succeeded but returned no image uri",
                )
            )
        }
    }
    // Err results, and Ok results with a usable URI, are returned unchanged.
    return result
}
