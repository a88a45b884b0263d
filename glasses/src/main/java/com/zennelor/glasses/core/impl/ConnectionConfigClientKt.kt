@file:JvmName("ConnectionConfigClientKt")

package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EndpointChannel
import com.zennelor.glasses.core.ZennelorEnvironment
import com.zennelor.glasses.core.endpointHost

/**
 * Default connection-config endpoint for an environment — `https://{operational-host}/api/connection-config`.
 */
fun defaultConnectionConfigEndpoint(env: ZennelorEnvironment): String = "https://${endpointHost(EndpointChannel.OPERATIONAL, env)}/api/connection-config"
