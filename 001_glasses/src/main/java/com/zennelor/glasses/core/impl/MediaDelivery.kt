package com.zennelor.glasses.core.impl

/** Session media lifecycle. */
interface MediaDelivery {
  /**
   * Unlike hostedUrl and forget, this check does not suspend.
   */
  fun isHosted(uri: String): Boolean

  /** Returns the hosted URL for the media, or null. */
  suspend fun hostedUrl(
    uri: String,
    kind: MediaKind,
  ): String?

  suspend fun forget(
    uri: String,
    kind: MediaKind,
  )
}
