// Stand-in for Google Play Integrity, which needs Play services on a device to answer: the members
// the SDK calls, answering at once with a token computed from the request.
package com.google.android.play.core.integrity

/** What a token is asked for: the nonce and the app's cloud project number. */
class IntegrityTokenRequest private constructor(private val nonce: String?, private val cloudProjectNumber: Long?) {
    fun nonce(): String? = nonce
    fun cloudProjectNumber(): Long? = cloudProjectNumber

    class Builder internal constructor() {
        private var nonce: String? = null
        private var cloudProjectNumber: Long? = null
        fun setNonce(nonce: String): Builder = apply { this.nonce = nonce }
        fun setCloudProjectNumber(number: Long): Builder = apply { cloudProjectNumber = number }
        fun build(): IntegrityTokenRequest = IntegrityTokenRequest(nonce, cloudProjectNumber)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/** The answer: the token the app's server sends on for verification. */
class IntegrityTokenResponse internal constructor(private val token: String) {
    fun token(): String = token
}
