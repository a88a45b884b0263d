// Stand-in for Google Play Integrity, which needs Play services on a device to answer: the members
// the SDK calls, answering at once with a token computed from the request.
package com.google.android.play.core.integrity

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64

/**
 * Asks "Play" for an integrity token. The stand-in's token is
 * `standin.<base64url of {"packageName","cloudProjectNumber","nonce"}>`: it carries what the
 * request asked about, as the real verdict does.
 */
class IntegrityManager internal constructor(private val packageName: String) {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        val verdict = """{"packageName":"$packageName","cloudProjectNumber":${request.cloudProjectNumber()},"nonce":"${request.nonce()}"}"""
        val token = "standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(verdict.toByteArray())
        return Tasks.forResult(IntegrityTokenResponse(token))
    }
}
