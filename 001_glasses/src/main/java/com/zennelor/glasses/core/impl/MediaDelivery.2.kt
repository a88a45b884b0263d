package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EndpointChannel
import com.zennelor.glasses.core.ZennelorEnvironment
import com.zennelor.glasses.core.endpointHost

/** Default display media endpoint: `https://{operational-host(env)}/api/display/{video|image}`. */
internal fun defaultDisplayMediaEndpoint(env: ZennelorEnvironment, kind: MediaKind): String =
    "https://${endpointHost(EndpointChannel.OPERATIONAL, env)}/api/display/${kind.path}"
