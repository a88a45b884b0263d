// Stand-in for the HTC VIVE Glass SDK (not served): the simulated glasses for debug builds and
// their control panel, written from the callers. Not HTC's code.
package com.htc.viveglass.sdk.simulator

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.htc.viveglass.sdk.GlassesStandIn
import com.htc.viveglass.sdk.StreamingEvent
import com.htc.viveglass.sdk.ViveGlassError

/**
 * Simulated glasses that need no VIVE Connect and no pairing. One instance per process:
 * [create] makes it, [instance] returns it. [showUI] lets the developer act as the wearer.
 */
class ViveGlassSimulator private constructor(context: Context) : GlassesStandIn(context) {
    override fun serviceError(): ViveGlassError? = null

    /**
     * Shows the wearer's panel over the activity hosting [fragmentManager]: touch-pad presses,
     * speech, taking the glasses off or on, and the overheating and low-battery alerts.
     */
    fun showUI(fragmentManager: FragmentManager) {
        val host = Fragment()
        fragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                    if (f !== host) return
                    fm.unregisterFragmentLifecycleCallbacks(this)
                    panel(context)
                }
            },
            false,
        )
        fragmentManager.beginTransaction().add(host, PANEL_TAG).commitAllowingStateLoss()
    }

    private fun panel(context: Context) {
        val actions = listOf<Pair<String, () -> Unit>>(
            "Tap touch pad" to { pressKey() },
            "Long-press touch pad" to { pressKey(longPress = true) },
            "Say…" to { sayDialog(context) },
            (if (isWorn) "Take glasses off" else "Put glasses on") to { setWorn(!isWorn) },
            "Glasses overheating" to { raiseAlert(StreamingEvent.GLASS_OVERHEATING) },
            "Battery low" to { raiseAlert(StreamingEvent.BATTERY_LOW) },
        )
        AlertDialog.Builder(context)
            .setTitle("VIVE Glass simulator")
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun sayDialog(context: Context) {
        val input = EditText(context)
        AlertDialog.Builder(context)
            .setTitle("The wearer says")
            .setView(input)
            .setPositiveButton("Say") { _, _ -> wearerSays(input.text.toString()) }
            .show()
    }

    companion object {
        private const val PANEL_TAG = "viveglass-simulator"

        @Volatile private var shared: ViveGlassSimulator? = null
        private var sharedApp: Context? = null

        /** Makes the process's simulator; later calls keep the first (another application gets fresh glasses). */
        @JvmStatic
        @Synchronized
        fun create(context: Context) {
            val app = context.applicationContext ?: context
            if (shared == null || sharedApp !== app) shared = ViveGlassSimulator(context).also { sharedApp = app }
        }

        @JvmStatic
        fun instance(): ViveGlassSimulator =
            checkNotNull(shared) { "ViveGlassSimulator.create(context) has not been called" }
    }
}
