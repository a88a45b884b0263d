package com.zennelor.glasses.core.notifications

/**
 * One forwarded phone notification emitted by [ZennelorNotificationListenerService]
 * into [ZennelorNotificationListenerService.notificationsFlow].
 *
 * @property packageName the posting app's package id.
 * @property title notification title, or null if absent.
 * @property body notification body text, or null if absent.
 * @property postTime the OS `postTime` (epoch millis) of the notification.
 */
data class ForwardedNotification(
    val packageName: String,
    val title: String?,
    val body: String?,
    val postTime: Long,
)
