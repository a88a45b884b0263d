/*
 * Runs the notification listener service and the access helper under Robolectric. The first test
 * binds the service, collects its notifications flow and posts five notifications. Only those from
 * other apps that are not system UI should come out, with big text standing in for missing text.
 * The second test drives NotificationAccessHelper through the secure setting that lists enabled
 * listeners, and through activity resolution for the listener settings screen.
 */
package com.zennelor.glasses.core.notifications

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Uses the package as both package and op package, with id 1, no tag, uid 10_001 and the given
     * post time; the extras are merged into the built notification's own bundle.
     */
    private fun sbn(pkg: String, extras: Bundle, postTime: Long) = StatusBarNotification(
        pkg, pkg, 1, null, 10_001, 0,
        Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build()
            .also { it.extras.putAll(extras) },
        Process.myUserHandle(), null, postTime,
    )

    private fun texts(title: String?, text: String?, big: String? = null) = Bundle().apply {
        putCharSequence(Notification.EXTRA_TITLE, title)
        putCharSequence(Notification.EXTRA_TEXT, text)
        putCharSequence(Notification.EXTRA_BIG_TEXT, big)
    }

    @Test
    fun aBoundListenerForwardsOtherAppsNotificationsButNotItsOwnNorSystemUi() = runBlocking {
        val service = Robolectric.buildService(ZennelorNotificationListenerService::class.java)
            .create().bind().get()
        // UNDISPATCHED starts collecting on this thread at once, before any post below. A default
        // start would wait until runBlocking's thread is free at await, which comes after all five
        // posts.
        val got = async(start = CoroutineStart.UNDISPATCHED) {
            ZennelorNotificationListenerService.notificationsFlow.take(2).toList()
        }
        val ranking = service.currentRanking
        // These three are posted first, so any of them that got through would take one of the two
        // collected places and the list would not match.
        service.onNotificationPosted(sbn(app.packageName, texts("own", "skip"), 1), ranking)
        service.onNotificationPosted(sbn("com.android.systemui", texts("usb", "skip"), 2), ranking)
        // A package that only begins with the system UI name is skipped as well.
        service.onNotificationPosted(sbn("com.android.systemui.plugin", texts("x", "skip"), 3), ranking)
        service.onNotificationPosted(sbn("com.chat", texts("Ann", "hi"), 4), ranking)
        // With no text, the big text becomes the forwarded text.
        service.onNotificationPosted(sbn("com.mail", texts("Bob", null, "long body"), 5), ranking)
        assertEquals(
            listOf(
                ForwardedNotification("com.chat", "Ann", "hi", 4),
                ForwardedNotification("com.mail", "Bob", "long body", 5),
            ),
            got.await(),
        )
    }

    @Test
    fun accessIsGrantedOnlyForThisAppsListenerAndSettingsOpenWhenSomethingHandlesThem() {
        val resolver = app.contentResolver
        val mine = ComponentName(app, ZennelorNotificationListenerService::class.java).flattenToString()
        // Same class name under another package, so matching has to use the whole component.
        val other = ComponentName("com.other", ZennelorNotificationListenerService::class.java.name).flattenToString()
        assertFalse(NotificationAccessHelper.isGranted(app))
        Settings.Secure.putString(resolver, "enabled_notification_listeners", "$other:not a component")
        assertFalse(NotificationAccessHelper.isGranted(app))
        // Entries are colon-separated; the empty and malformed ones are passed over and this app's
        // component is still found.
        Settings.Secure.putString(resolver, "enabled_notification_listeners", "$other::bad:$mine")
        assertTrue(NotificationAccessHelper.isGranted(app))

        // With activities checked, a start that nothing handles throws, and openSettings says false.
        shadowOf(app).checkActivities(true)
        assertFalse(NotificationAccessHelper.openSettings(app))
        val settings = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "NotificationAccess" }
        }
        shadowOf(app.packageManager)
            .addResolveInfoForIntent(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), settings)
        assertTrue(NotificationAccessHelper.openSettings(app))
        // Drains the queue of started activities and keeps the most recent one.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.action)
        // Starting an activity from the application context rather than an activity requires a new
        // task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
