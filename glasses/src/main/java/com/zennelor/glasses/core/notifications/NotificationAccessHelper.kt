package com.zennelor.glasses.core.notifications

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Read-only helpers for the phone notification-listener grant.
 *
 * Host apps check [isGranted] and send the user to [openSettings].
 *
 *  - [isGranted]: pure read of `Settings.Secure.enabled_notification_listeners`.
 *  - [openSettings]: starts the system settings activity; returns false if the
 *    launch throws. The user, not the app, performs the grant.
 */
object NotificationAccessHelper {
    /** Settings.Secure key that lists the enabled NotificationListenerService flat-names. */
    private const val ENABLED_LISTENERS_KEY = "enabled_notification_listeners"

    /**
     * True iff THIS app's [ZennelorNotificationListenerService] sits in the
     * system's enabled-notification-listeners list (an entry's unflattened
     * [ComponentName] equals this service).
     *
     * @param context a Context with read access to Settings.Secure.
     */
    @JvmStatic
    fun isGranted(context: Context): Boolean {
        // A null setting means no listener is enabled, so access is not granted.
        val flat: String = Settings.Secure.getString(
            context.contentResolver,
            ENABLED_LISTENERS_KEY,
        ) ?: return false
        if (flat.isEmpty()) return false
        // The match needs both this app's package and this class, so a listener from another app
        // does not count.
        val expected = ComponentName(context, ZennelorNotificationListenerService::class.java)
        // Entries are colon-separated flattened component names; malformed ones unflatten to null
        // and never match.
        return flat.split(":").any { entry ->
            ComponentName.unflattenFromString(entry) == expected
        }
    }

    /**
     * Opens the system Notification Access settings screen so the user can grant
     * listener access (the grant itself is a user action). True if launched.
     *
     * @param context a Context used to start the settings activity.
     */
    @JvmStatic
    fun openSettings(context: Context): Boolean {
        // NEW_TASK lets a non-Activity context start the screen.
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Launch failures, such as no activity handling the action, return false instead of
        // throwing.
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
