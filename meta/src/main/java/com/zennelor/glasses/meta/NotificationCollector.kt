/*
 * Collects forwarded phone notifications and passes each one's package name, title and body to the
 * bridge's core.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.notifications.ForwardedNotification
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationCollector private constructor(): FlowCollector<ForwardedNotification> { companion object {
        fun create(bridge: MetaHardwareBridge): NotificationCollector = NotificationCollector().also {
            it.bridge = bridge
        }
    }
    private lateinit var bridge: MetaHardwareBridge

    override suspend fun emit(value: ForwardedNotification) {
        // With no core attached, the notification is dropped without error.
        bridge.core?.onPhoneNotification(value.packageName, value.title, value.body)
    }
}
