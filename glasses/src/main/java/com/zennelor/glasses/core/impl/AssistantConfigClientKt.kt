@file:JvmName("AssistantConfigClientKt")

package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EndpointChannel
import com.zennelor.glasses.core.ZennelorEnvironment
import com.zennelor.glasses.core.endpointHost

/** Default config endpoint, derived from the operational host. */
public fun defaultAssistantConfigEndpoint(env: ZennelorEnvironment): String =
    "https://${endpointHost(EndpointChannel.OPERATIONAL, env)}/api/assistant-config"
