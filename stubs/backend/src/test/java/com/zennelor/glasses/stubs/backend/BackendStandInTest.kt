// Test of the stand-in for the SDK maker's backend: the attestation JWT round trip, reached the way
// the SDK reaches it (an `.example` host through the hosts file, TLS through the trust store).
package com.zennelor.glasses.stubs.backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test

class BackendStandInTest {
    private val backend = BackendStandIn.start()

    @After fun stop() = backend.stop()

    private fun attest(body: String): Pair<Int, String> {
        val conn = URL(backend.url("/api/attest", host = "attest.beta.backend.example")).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("content-type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        val code = conn.responseCode
        return code to ((if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText())
    }

    @Test fun attestIssuesAJwtThatVerifiesAndRejectsTamperingAndBlankTokens() {
        val (code, text) = attest("""{"platform":"android","playIntegrityToken":"pit","appId":"com.ex","anonymousDeviceId":"dev_1"}""")
        assertEquals(200, code)
        val reply = JsonText.parse(text).jsonObject
        assertEquals("3600", reply["expiresInSeconds"]?.str())
        val token = reply["token"]!!.str()!!
        val claims = backend.verifyJwt(token)!!
        assertEquals("com.ex", claims["appId"]?.str())
        assertEquals("dev_1", claims["sub"]?.str())
        val (head, payload, sig) = token.split('.')
        val forged = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(claims.toString().replace("com.ex", "com.other").toByteArray())
        assertNull(backend.verifyJwt("$head.$forged.$sig"))
        assertNull(backend.verifyJwt("$head.$payload.${sig.reversed()}"))
        assertNull(backend.verifyJwt(backend.issueJwt(buildJsonObject { put("appId", "com.ex"); put("exp", 1) })))
        assertNull(BackendStandIn.start().let { other -> other.verifyJwt(token).also { other.stop() } })
        assertEquals(400, attest("""{"platform":"android","playIntegrityToken":"","appId":"com.ex"}""").first)
        assertEquals(2, backend.attestRequests.get())
    }
}
