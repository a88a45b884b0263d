/*
 * Keeps the application's most recently resumed Activity in a MutableStateFlow, updated by
 * lifecycle callbacks from the moment the tracker is constructed. A resume sets the value, and a
 * pause or destroy clears it only if that same instance is still held. current reads the flow
 * synchronously, while await suspends on it until the value is non-null. dispose stops the
 * callbacks and drops the held Activity.
 */
package com.zennelor.glasses.meta

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracks the most-recently-resumed {@link Activity} of the host Application.
 * Registers itself for lifecycle callbacks on construction; {@code current}
 * is {@code null} while no Activity is resumed.
 */
class ForegroundActivityTracker(private val application: Application) :
    Application.ActivityLifecycleCallbacks {

    /**
     * This holds a strong Activity reference, cleared on pause, destroy or dispose.
     */
    private val foreground = MutableStateFlow<Activity?>(null)

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    val current: Activity? get() = foreground.value

    /**
     * Wait until an Activity is foreground-resumed, up to [timeoutMs] ms.
     */
    suspend fun await(timeoutMs: Long): Activity? = withTimeoutOrNull(timeoutMs) {
        // Because StateFlow replays its value, this returns at once if an Activity is already
        // resumed. Otherwise it waits for the next resume, and the whole call yields null on
        // timeout.
        foreground.filterNotNull().first()
    }

    fun dispose() {
        application.unregisterActivityLifecycleCallbacks(this)
        // Waiters already suspended in await keep waiting until their timeout, since null is
        // filtered out.
        foreground.value = null
    }

    override fun onActivityResumed(activity: Activity) { foreground.value = activity }
    override fun onActivityPaused(activity: Activity) {
        // The identity check matters when callbacks overlap. If B resumes and then A pauses, the
        // value stays B.
        if (foreground.value === activity) foreground.value = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        if (foreground.value === activity) foreground.value = null
    }
}
