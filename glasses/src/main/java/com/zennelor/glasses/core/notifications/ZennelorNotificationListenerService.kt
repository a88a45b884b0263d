package com.zennelor.glasses.core.notifications

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * NotificationListener that forwards posted phone notifications.
 *
 * Feeds [notificationsFlow] from [onNotificationPosted] and is the bound listener
 * component [NotificationAccessHelper.isGranted] checks. The user enables it via
 * [NotificationAccessHelper.openSettings]. A shared [MutableSharedFlow] so the
 * OS-instantiated listener can publish into the phone app's collector.
 */
class ZennelorNotificationListenerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        val packageName = sbn.packageName ?: return

        // Never mirror our own notifications nor system-UI noise —
        // this host forwards *external* app notifications.
        if (packageName == applicationContext.packageName) return
        // This is a prefix match, so any package whose name starts with com.android.systemui is
        // skipped too.
        if (packageName.startsWith("com.android.systemui")) return

        // A notification without extras is not forwarded at all, not even with null title and
        // body.
        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // EXTRA_TEXT wins; EXTRA_BIG_TEXT is used only when EXTRA_TEXT is absent.
        val body = extras.getCharSequence(Notification.EXTRA_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)

        // With no replay, notifications posted while nothing collects are not kept, so a late
        // collector never sees them.
        _notifications.tryEmit(
            ForwardedNotification(
                packageName = packageName,
                title = title,
                body = body?.toString(),
                postTime = sbn.postTime,
            ),
        )
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // No-op: removals are not forwarded.
    }

    /**
     * Kept in the companion so one flow serves every service instance the OS creates.
     */
    companion object {
        // Buffered so tryEmit never suspends on the OS callback; the oldest entry is
        // dropped when a slow collector lets the buffer fill up.
        internal val _notifications =
            MutableSharedFlow<ForwardedNotification>(
                extraBufferCapacity = 64,
                onBufferOverflow = BufferOverflow.DROP_OLDEST,
            )

        /** Flow of every posted phone notification. */
        @JvmStatic
        val notificationsFlow: SharedFlow<ForwardedNotification> = _notifications.asSharedFlow()
    }
}
