/*
 * Builds a ViveGlassClient, choosing between the real ViveGlassKit and the simulator from mode and
 * the app's debuggable flag, or returning testClient when one is set. create always performs
 * construction on the main thread. On the main thread it builds directly; from any other thread it
 * posts the work there and blocks on a latch for up to 10 seconds. When the simulator is chosen,
 * its instance is kept so showSimulatorUi and isSimulating can reach it later. mode, simulator and
 * testClient are volatile because they may be written and read from different threads.
 */
package com.zennelor.glasses.htc

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import com.htc.viveglass.sdk.ViveGlassKit
import com.htc.viveglass.sdk.client.ViveGlassClient
import com.htc.viveglass.sdk.simulator.ViveGlassSimulator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The one seam where the HTC kit is allowed to create its two client types:
 * [ViveGlassKit] (real) or [ViveGlassSimulator] (debug). Everything else speaks
 * only [ViveGlassClient].
 *
 * AUTO mode uses the app's `debuggable` flag as the simulator gate. A test client can bypass
 * creation via [testClient].
 */
internal object HtcEagleAdapter {

    /** Real-vs-simulator selection. Default [HtcAdapterMode.AUTO]. See [ZennelorHtc.setAdapterMode]. */
    @Volatile
    internal var mode: HtcAdapterMode = HtcAdapterMode.AUTO

    /**
     * Set only on the simulator path and never cleared here, so isSimulating stays true once a
     * simulator client has been made.
     */
    @Volatile
    private var simulator: ViveGlassSimulator? = null

    /** Test seam: when set, [create] returns this client instead of constructing HTC's. */
    @Volatile
    internal var testClient: ViveGlassClient? = null

    /**
     * HTC's client constructors need a Looper, so off the main thread they are posted to the
     * main thread and awaited synchronously.
     */
    fun create(context: Context): ViveGlassClient {
        testClient?.let { return it }
        if (Looper.myLooper() == Looper.getMainLooper()) return createOnCurrentThread(context)

        // The Result holds either the client or the exception thrown on the main thread, and
        // getOrThrow rethrows that exception on the calling thread.
        val created = AtomicReference<Result<ViveGlassClient>>()
        val latch = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            created.set(runCatching { createOnCurrentThread(context) })
            latch.countDown()
        }
        // If the posted work has not finished within CREATE_TIMEOUT_SECONDS, check throws
        // IllegalStateException; a caller whose thread the main thread is itself waiting on always
        // ends here.
        check(latch.await(CREATE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            "Timed out creating the VIVE AI Glasses client on the main thread. HTC's client " +
                "constructors need a Looper, so they are dispatched there; a blocked main thread " +
                "stalls this."
        }
        return created.get().getOrThrow()
    }

    private fun createOnCurrentThread(context: Context): ViveGlassClient {
        val app = context.applicationContext
        val useSimulator = when (mode) {
            HtcAdapterMode.REAL -> false
            HtcAdapterMode.SIMULATOR -> true
            HtcAdapterMode.AUTO -> isDebuggable(app)
        }
        // The simulator is debug-build-only. Forcing [HtcAdapterMode.SIMULATOR] from a
        // non-debuggable build falls back to the real kit. AUTO never picks it here.
        if (useSimulator && !isDebuggable(app)) {
            HtcLog.w("adapter", "simulator requested in a non-debuggable build — HTC requires a debug build for the simulator; using the real kit instead")
            return ViveGlassKit(app)
        }
        return if (useSimulator) {
            // create runs on every pass through this branch, and the shared instance is then read
            // back and remembered for the UI helpers.
            ViveGlassSimulator.create(app)
            ViveGlassSimulator.instance().also {
                simulator = it
                HtcLog.i("adapter", "using=simulator")
            }
        } else {
            HtcLog.i("adapter", "using=viveglasskit")
            ViveGlassKit(app)
        }
    }

    /** Shows the simulator's debug UI. Returns false with the real kit. */
    fun showSimulatorUi(fragmentManager: FragmentManager): Boolean {
        val sim = simulator ?: return false
        sim.showUI(fragmentManager)
        return true
    }

    /**
     * True after the simulator path has run once, regardless of later mode changes.
     */
    fun isSimulating() = simulator != null

    /**
     * True when the mode isn't [HtcAdapterMode.REAL] and the app is debuggable, i.e. when the
     * simulator may be selected.
     */
    fun isSimulatorEligible(context: Context): Boolean =
        mode != HtcAdapterMode.REAL && isDebuggable(context.applicationContext)

    /**
     * Reads FLAG_DEBUGGABLE from the application's flags; callers pass the application context.
     */
    private fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0

    private const val CREATE_TIMEOUT_SECONDS = 10L
}
