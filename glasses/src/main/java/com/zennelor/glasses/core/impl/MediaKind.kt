package com.zennelor.glasses.core.impl

/** The media kinds served under the display endpoint (`/api/display/{video|image}`). No audio. */
public enum class MediaKind(public val path: String) {
    /**
     * Each path is the final segment of the display media endpoint URL.
     */
    VIDEO("video"),
    IMAGE("image"),
}
