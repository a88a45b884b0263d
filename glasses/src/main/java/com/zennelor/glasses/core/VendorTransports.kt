package com.zennelor.glasses.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Vendor-agnostic transport **plugin** registry. `:core` holds **no** vendor SDK: a vendor module
 * declares its own [Factory] and registers it via [register]. Resolution picks the **FIRST
 * eligible factory by (priority, vendorId)** (lowest priority first — preview vendors use a
 * HIGHER priority number so a production vendor always resolves first; registration order is
 * NOT eligibility precedence).
 *
 * Registry is **idempotent by factory equality** (`register` no-ops if the factory is already
 * present).
 */
object VendorTransports {
    /** Production tier — the lowest (highest-precedence) priority number. */
    const val PRIORITY_PRODUCTION: Int = 0

    /** Preview tier — resolves only after a [PRIORITY_PRODUCTION] vendor. */
    const val PRIORITY_PREVIEW: Int = 100

    /**
     * A vendor transport plugin: judges whether THIS device is eligible and, if so, returns the
     * SDK-free [GlassesTransport]; [chosen] is the [TransportChosen] paired with it.
     * [vendorId] + [priority] drive deterministic resolution. A null result means
     * "not eligible"; a factory that throws is treated as not-eligible.
     */
    interface Factory {
        /** The vendor id, e.g. for error/telemetry namespacing. */
        val vendorId: String

        /** Resolution order — LOWER wins (production 0, preview 100). */
        val priority: Int get() = PRIORITY_PREVIEW

        /**
         * Returned paired with this factory's transport; read only after createIfEligible yields
         * non-null.
         */
        val chosen: TransportChosen

        /** The SDK-free transport if this device is eligible, else null. */
        fun createIfEligible(config: ZennelorConfig, eventLogger: EventLogger): GlassesTransport?
    }

    /**
     * Copy-on-write: each loop sees a snapshot, so registering or unregistering mid-resolution
     * leaves a running loop unchanged.
     */
    private val factories = CopyOnWriteArrayList<Factory>()

    /** Register a vendor factory. Idempotent; resolution order is (priority, vendorId), not
     *  registration order. */
    fun register(factory: Factory) {
        // Duplicates are judged by equals, which is identity unless the factory overrides it.
        if (factory !in factories) factories.add(factory)
    }

    fun unregister(factory: Factory) {
        // Removes one equal entry; no-op when absent.
        factories.remove(factory)
    }

    /** Removes every registered factory. */
    fun clear() {
        // Afterwards resolution returns null until a factory is registered again.
        factories.clear()
    }

    /** Distinct sorted vendor ids of the registered factories. */
    fun reachableVendorIds(): List<String> = factories.map { it.vendorId }.distinct().sorted()

    /** Lowest priority first, then by vendorId; the first non-null transport wins. */
    internal fun resolveFirstEligible(
        config: ZennelorConfig,
        eventLogger: EventLogger,
    ): Pair<GlassesTransport, TransportChosen>? {
        // Stable sort on a fresh copy: production "zeta" (0) precedes preview "alpha" (100); equal
        // priority and id keep registration order.
        for (factory in factories.sortedWith(compareBy({ it.priority }, { it.vendorId }))) {
            // A throwing (or null) factory is not-eligible — fall through to the next in order.
            val transport = runCatching { factory.createIfEligible(config, eventLogger) }.getOrNull()
                ?: continue
            // A later factory is never asked once one returns a transport.
            return transport to factory.chosen
        }
        // Reached with no factories, or when every one returned null or threw.
        return null
    }
}
