/*
 * Forms the HTTPS attest URL from the host that endpointHost returns for the ATTEST channel in the
 * given environment.
 */
@file:JvmName("AttestClientKt")

package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.EndpointChannel
import com.zennelor.glasses.core.ZennelorEnvironment
import com.zennelor.glasses.core.endpointHost

fun defaultAttestEndpoint(env: ZennelorEnvironment): String {
    val host = endpointHost(EndpointChannel.ATTEST, env)
    return "https://$host/api/attest"
}
