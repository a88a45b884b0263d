package com.zennelor.glasses.core.impl

/**
 * Backing for the hosted gateway: a realtime WS base, a chat-completions HTTP
 * endpoint, an optional memory URL, a bearer-token minter, and an optional
 * project key.
 */
class GatewayBacking(
    /** Base WebSocket URL for the realtime socket. */
    override val realtimeBaseWsUrl: String,
    /** Chat-completions URL. */
    override val chatCompletionsUrl: String,
    /** Memory base URL, or null if there is none. */
    override val memoryUrl: String?,
    /** Mints (or returns a cached) bearer token; invoked by [authToken]. */
    private val attestJwt: () -> String?,
    /** Optional project key, or null. */
    override val projectKey: String? = null,
) : AssistantBacking {
    /** Mint the bearer token. Thin pass-through. */
    override fun authToken(): String? = attestJwt()
}
