/*
 * Keeps at most one HtcTransportFactory registered with VendorTransports, so repeated register
 * calls add nothing and unregister removes exactly the instance that was added; setAdapterMode
 * only forwards the choice to HtcEagleAdapter.
 */
package com.zennelor.glasses.htc

import com.zennelor.glasses.core.VendorTransports

/**
 * Entry point for the HTC VIVE AI Glasses vendor module.
 *
 * **One-liner:** opt in explicitly:
 * ```kotlin
 * ZennelorHtc.register()
 * ```
 *
 * **Explicit injection:**
 * ```kotlin
 * VendorTransports.register(HtcTransportFactory())
 * ```
 */
object ZennelorHtc {

    private var factory: HtcTransportFactory? = null

    /** Register the VIVE transport with the SDK. Idempotent. */
    fun register() {
        if (factory == null) factory = HtcTransportFactory().also { VendorTransports.register(it) }
    }

    /** Remove the registration. */
    fun unregister() {
        factory?.let { VendorTransports.unregister(it) }
        // Cleared even when nothing was registered, so the next register builds and registers a
        // fresh factory.
        factory = null
    }

    /**
     * Override the real-kit-vs-simulator choice. Default [HtcAdapterMode.AUTO] (debug build →
     * simulator). Force [HtcAdapterMode.REAL] to exercise the real kit in a debug build.
     */
    fun setAdapterMode(mode: HtcAdapterMode) {
        HtcEagleAdapter.mode = mode
    }
}
