package com.zennelor.glasses.core

/**
 * Top-level Display DSL root. Adds [video] & [image] on top of [DisplayScope]'s
 * layout primitives:
 *
 * - [video] with a URL emits a [DisplayNode.Video]
 * - [video] with a [VideoClip] or [image] with a [Photo] sets locally-modeled content
 */
@DisplayDsl
class DisplayRootScope(ids: DisplayIds) : DisplayScope(ids) {

    /** Emit a Video node. */
    fun video(url: String) { nodes.add(DisplayNode.Video(url)) }

    /** Set [clip] as the locally-modeled video of this root. */
    fun video(clip: VideoClip) { localVideoClip = clip }

    /** Set [photo] as the locally-modeled photo of this root. */
    fun image(photo: Photo) { localPhoto = photo }

    /** A modeled video set via `video(VideoClip)`. */
    internal var localVideoClip: VideoClip? = null

    /** A modeled photo set via `image(Photo)`. */
    internal var localPhoto: Photo? = null
}
