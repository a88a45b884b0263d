package com.zennelor.glasses.core

// Where the managed assistant gateway lives and how requests to it are authenticated.

/** The gateway host of each environment. */
private fun gatewayHost(env: ZennelorEnvironment): String = when (env) {
    ZennelorEnvironment.DEVELOPMENT -> "dev.gateway.example"
    ZennelorEnvironment.BETA -> "beta.gateway.example"
    ZennelorEnvironment.PRODUCTION -> "gateway.example"
}

/** WebSocket URL of the realtime (speech-in/speech-out) gateway. */
fun gatewayRealtimeUrl(env: ZennelorEnvironment): String = "wss://${gatewayHost(env)}/v1/realtime"

/** The full `…/chat/completions` URL of the gateway (OpenAI-compatible). */
fun gatewayChatCompletionsUrl(env: ZennelorEnvironment): String =
    "https://${gatewayHost(env)}/v1/chat/completions"

/** The persistent-memory endpoint: GET the stored profile, PUT `{ "profile": … }`. */
fun gatewayMemoryUrl(env: ZennelorEnvironment): String = "https://${gatewayHost(env)}/v1/memory"

/**
 * Headers every gateway request carries: the bearer [token], the project key when there is a
 * non-blank one, and the client [platform].
 */
fun gatewayAuthHeaders(token: String, projectKey: String?, platform: String): List<GatewayAuthHeader> =
    buildList {
        add(GatewayAuthHeader("Authorization", "Bearer $token"))
        projectKey?.takeIf { it.isNotBlank() }?.let { add(GatewayAuthHeader("x-zennelor-project-key", it)) }
        add(GatewayAuthHeader("x-zennelor-platform", platform))
    }

/**
 * The bearer for gateway requests. In the simulator its session token covers it. Off the
 * simulator the attestation JWT is used where attestation runs (not in DEVELOPMENT, which skips
 * it), else the baked project key. Blank values count as absent; null when nothing is left.
 */
fun gatewayBearer(
    env: ZennelorEnvironment,
    simToken: String?,
    jwt: String?,
    bakedProjectKey: String?,
): String? {
    simToken?.takeIf { it.isNotBlank() }?.let { return it }
    if (env != ZennelorEnvironment.DEVELOPMENT) jwt?.takeIf { it.isNotBlank() }?.let { return it }
    return bakedProjectKey?.takeIf { it.isNotBlank() }
}
