package com.zennelor.glasses.brilliant

import android.content.Context
import com.zennelor.glasses.core.BrilliantCore
import com.zennelor.glasses.core.BrilliantObserver
import com.zennelor.glasses.core.VendorTransports

/**
 * Standalone Halo link:
 *
 * It builds [AndroidBleBridge] → [BrilliantCore], attaches the core to the
 * bridge, and hands back both as a [BrilliantLink]. [onLog] is passed to the
 * bridge as its log callback.
 */
object ZennelorBrilliant {

    /**
     * Build the core + Android bridge for a Halo. [context] may be any context;
     * the bridge gets its application context. [observer] receives the core's
     * events; [onLog] receives the bridge's log messages.
     */
    fun link(
        context: Context,
        observer: BrilliantObserver,
        onLog: (String) -> Unit = {},
    ): BrilliantLink {
        val bridge = AndroidBleBridge(context.applicationContext, onLog)
        val core = BrilliantCore(bridge, observer)
        // Core and bridge need each other; the core takes the bridge at construction, so the
        // bridge gets the core afterwards.
        bridge.attach(core)
        return BrilliantLink(core, bridge)
    }

    /** Runtime permissions required by the Android BLE bridge. */
    val requiredPermissions: List<String> get() = AndroidBleBridge.requiredPermissions

    /**
     * Holds the exact instance registered so that unregister removes that same one.
     */
    private var brilliantFactory: BrilliantTransportFactory? = null

    /**
     * Register a [BrilliantTransportFactory] with [VendorTransports].
     * Idempotent: does nothing if one is already registered.
     */
    fun register() {
        // A second call keeps the first factory and registers nothing.
        if (brilliantFactory != null) return
        val factory = BrilliantTransportFactory()
        VendorTransports.register(factory)
        brilliantFactory = factory
    }

    /** Undo [register]: unregisters the factory instance, if any. */
    fun unregister() {
        // A no-op when nothing is registered, so repeated calls are harmless.
        brilliantFactory?.let(VendorTransports::unregister)
        brilliantFactory = null
    }
}
