package com.zennelor.glasses.test

/**
 * The test app's BuildConfig (package of the test manifest), read by reflection under
 * `TransportChoice.Auto`. Null unless a test sets it, and then resets it.
 */
object BuildConfig {
    @JvmField
    var ZENNELOR_SESSION_URL: String? = null

    /** The real-device project key a build bakes in (read by `create()` for the gateway). */
    @JvmField
    var ZENNELOR_PROJECT_KEY: String? = null
}
