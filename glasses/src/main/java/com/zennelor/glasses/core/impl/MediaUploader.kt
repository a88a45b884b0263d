package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.HostedAsset

/**
 * Uploads device-recorded bytes and returns a [HostedAsset] reference to them.
 */
public interface MediaUploader {
    /** Upload [bytes] (with [contentType]) of [kind] and return the resulting [HostedAsset]. */
    public suspend fun upload(bytes: ByteArray, contentType: String, kind: MediaKind): HostedAsset?

    /** Delete the uploaded asset with [id] of [kind]. */
    public suspend fun delete(id: String, kind: MediaKind)
}
