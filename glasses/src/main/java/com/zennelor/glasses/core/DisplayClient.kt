package com.zennelor.glasses.core

/**
 * Surface for glasses display calls.
 *
 * [isAvailable] reports whether a display can be used.
 */
public interface DisplayClient {
  /** Whether a display is available. */
  public val isAvailable: Boolean

  /**
   * Shows the content built by the [content] DSL block.
   *
   * [onBack], when non-null, is the callback for the back gesture.
   */
  public suspend fun show(
    onBack: (() -> Unit)? = null,
    content: DisplayRootScope.() -> Unit,
  )

  /** Clear the glasses display. */
  public suspend fun clear()

  /**
   * Drop any host-side hosted-video handle for [clip].
   */
  public suspend fun forgetHostedVideo(clip: VideoClip)

  /**
   * Prepares [clip] for display. Returns a [Boolean] readiness flag.
   */
  public suspend fun prepareVideo(clip: VideoClip): Boolean

  /**
   * Drops any host-side hosted-image handle for [photo].
   */
  public suspend fun forgetHostedImage(photo: Photo)
}
