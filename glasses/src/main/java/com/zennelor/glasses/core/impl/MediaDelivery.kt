package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EndpointChannel
import com.zennelor.glasses.core.ZennelorEnvironment
import com.zennelor.glasses.core.endpointHost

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

/** Default display media endpoint: `https://{operational-host(env)}/api/display/{video|image}`. */
internal fun defaultDisplayMediaEndpoint(env: ZennelorEnvironment, kind: MediaKind): String =
    "https://${endpointHost(EndpointChannel.OPERATIONAL, env)}/api/display/${kind.path}"
