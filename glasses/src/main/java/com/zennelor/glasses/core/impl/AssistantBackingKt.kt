/*
 * Returns the gateway realtime, chat-completions and memory URLs for an environment by delegating
 * to the core gateway helpers, and copies gateway auth headers onto an OkHttp request builder.
 */
@file:JvmName("AssistantBackingKt")

package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.ZennelorEnvironment
import com.zennelor.glasses.core.gatewayAuthHeaders
import com.zennelor.glasses.core.gatewayChatCompletionsUrl
import com.zennelor.glasses.core.gatewayMemoryUrl
import com.zennelor.glasses.core.gatewayRealtimeUrl
import okhttp3.Request

fun defaultGatewayRealtimeUrl(env: ZennelorEnvironment): String = gatewayRealtimeUrl(env)

fun defaultGatewayChatUrl(env: ZennelorEnvironment): String = gatewayChatCompletionsUrl(env)

fun defaultGatewayMemoryUrl(env: ZennelorEnvironment): String = gatewayMemoryUrl(env)

/** Adds the gateway auth headers for [token] and the optional [projectKey] to [builder]. */
fun applyGatewayAuth(builder: Request.Builder, token: String, projectKey: String?): Request.Builder {
    // header() replaces any earlier value of the same name, so repeat calls leave one copy of each
    // auth header; the fixed "android" argument goes along with token and project key.
    gatewayAuthHeaders(token, projectKey, "android").forEach { builder.header(it.name, it.value) }
    return builder
}
