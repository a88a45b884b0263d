/*
 * Registers one Meta transport factory with VendorTransports, builds a RealMetaTransport from a
 * config, and checks the phone's bonded Bluetooth devices for glasses-like names. The factory
 * field is the only shared state. register stores the instance after registering it, so later
 * calls return early. unregister removes that same instance and clears the field, so register can
 * run again. hasBondedDevice passes each device name through isMetaGlassesName.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.VendorTransports

/**
 * One-line Meta bootstrap.
 *
 * ```
 * override fun onCreate() {
 *     super.onCreate()
 *     ZennelorMeta.register()
 * }
 * ```
 */
object ZennelorMeta {

    private var factory: MetaTransportFactory? = null

    /** Whether the first raw frame of the last RAW_YUV frame stream had the packed I420 layout. */
    @Volatile
    internal var rawDecodeApplied: Boolean = false

    /** Register the Meta glasses transport. Idempotent. */
    fun register() {
        if (factory != null) return
        val f = MetaTransportFactory()
        VendorTransports.register(f)
        // The field is set only after registration returns. If VendorTransports.register throws,
        // factory stays null and a later call retries.
        factory = f
    }

    /** Remove the transport factory. */
    fun unregister() {
        // Removes the exact instance that register added. Does nothing when nothing is registered.
        factory?.let { VendorTransports.unregister(it) }
        factory = null
    }

    /**
     * Build a real Meta-DAT transport for this config.
     *
     * Returns null when the config carries no application context.
     */
    fun buildTransport(
        config: com.zennelor.glasses.core.ZennelorConfig,
        eventLogger: com.zennelor.glasses.core.EventLogger,
    ): com.zennelor.glasses.core.GlassesTransport? {
        val ctx = config.applicationContext ?: return null
        return com.zennelor.glasses.meta.RealMetaTransport(ctx, config.activityProvider, eventLogger)
    }

    // ── Helpers ─────────────────────────────────────────────────

    /** Does this phone have any bonded Bluetooth device whose name matches
     *  a known Meta glasses keyword? */
    fun hasBondedDevice(ctx: android.content.Context?): Boolean {
        if (ctx == null) return false
        // Any exception while reading Bluetooth state, such as a permission SecurityException,
        // becomes false instead of propagating.
        return runCatching {
            val bm = ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE)
                // runCatching is inline, so this return exits hasBondedDevice itself with false.
                as? android.bluetooth.BluetoothManager ?: return false
            val adapter = bm.adapter ?: return false
            (adapter.bondedDevices ?: emptySet()).any { dev ->
                val name = runCatching { dev.name }.getOrNull()
                // A name that throws on read becomes null, which never matches.
                isMetaGlassesName(name)
            }
        }.getOrDefault(false)
    }

    internal fun isMetaGlassesName(rawName: String?): Boolean {
        // This is a case-insensitive substring test. "Ray-Ban Meta 01AB" lowercases to contain
        // "meta" and returns true, while null becomes "" and returns false.
        val n = (rawName ?: "").lowercase()
        return n.contains("meta") || n.contains("ray-ban") ||
            n.contains("rayban") || n.contains("oakley")
    }
}
