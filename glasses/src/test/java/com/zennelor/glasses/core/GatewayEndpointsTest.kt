/*
 * Checks the gateway helpers that build endpoint urls, auth headers and the bearer token for each
 * environment. The url test goes through every environment, the header test checks which headers
 * are present, and the bearer test pins the order of preference among its token sources.
 */
package com.zennelor.glasses.core

import com.zennelor.glasses.core.ZennelorEnvironment.BETA
import com.zennelor.glasses.core.ZennelorEnvironment.DEVELOPMENT
import com.zennelor.glasses.core.ZennelorEnvironment.PRODUCTION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GatewayEndpointsTest {

    @Test
    fun urlsUseOneHostPerEnvironmentAndTheRightScheme() {
        // Collects each environment's shared host so the final check can require all of them to be
        // distinct.
        val hosts = ZennelorEnvironment.entries.map { env ->
            val realtime = gatewayRealtimeUrl(env)
            val chat = gatewayChatCompletionsUrl(env)
            val memory = gatewayMemoryUrl(env)
            assertTrue(realtime, realtime.startsWith("wss://"))
            assertTrue(chat, chat.startsWith("https://") && chat.endsWith("/chat/completions"))
            assertTrue(memory, memory.startsWith("https://"))
            // The host is the text between the scheme and the first slash; the chat and memory
            // urls must use the realtime host.
            val host = realtime.removePrefix("wss://").substringBefore('/')
            assertEquals(host, chat.removePrefix("https://").substringBefore('/'))
            assertEquals(host, memory.removePrefix("https://").substringBefore('/'))
            assertTrue(host, host.endsWith(".example"))
            host
        }
        assertEquals("each environment has its own gateway", hosts.size, hosts.toSet().size)
    }

    @Test
    fun authHeadersCarryBearerPlatformAndOnlyARealProjectKey() {
        val withKey = gatewayAuthHeaders("tok", "pk_1", "android").associate { it.name to it.value }
        assertEquals("Bearer tok", withKey["Authorization"])
        assertEquals("pk_1", withKey["x-zennelor-project-key"])
        assertEquals("android", withKey["x-zennelor-platform"])
        // Null, empty and whitespace-only keys all omit the project-key header, leaving exactly
        // two headers in this order.
        for (key in listOf(null, "", "  ")) {
            val names = gatewayAuthHeaders("tok", key, "android").map { it.name }
            assertEquals(listOf("Authorization", "x-zennelor-platform"), names)
        }
    }

    @Test
    fun bearerPrefersSimTokenThenJwtOffDevelopmentThenBakedKey() {
        // A non-blank simulator token wins in every environment, ahead of the JWT and the baked
        // key.
        assertEquals("sim", gatewayBearer(PRODUCTION, "sim", "jwt", "key"))
        assertEquals("sim", gatewayBearer(DEVELOPMENT, "sim", null, null))
        assertEquals("jwt", gatewayBearer(PRODUCTION, null, "jwt", "key"))
        assertEquals("jwt", gatewayBearer(BETA, " ", "jwt", "key"))
        // In DEVELOPMENT the JWT is passed over and the baked key is used.
        assertEquals("key", gatewayBearer(DEVELOPMENT, null, "jwt", "key"))
        assertEquals("key", gatewayBearer(PRODUCTION, null, "", "key"))
        // Blank values count as absent, so when every source is missing or blank the result is
        // null.
        assertNull(gatewayBearer(PRODUCTION, null, null, " "))
        // In DEVELOPMENT a JWT alone is not enough: with no simulator token and no key the result
        // is null.
        assertNull(gatewayBearer(DEVELOPMENT, "", "jwt", null))
    }
}
