/*
 * Only the dismiss action carrying a parcelled NotificationPayload under
 * HYDRA_NOTIFICATION_PAYLOAD is passed on, to the current message handler's
 * onNotificationDismissed; any other intent is dropped.
 */
package com.telverix.hydra.pushbase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

/**
 * Receives the notification's delete intent when the user swipes it away.
 */
class HydraPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "ACTION_NOTIFICATION_DISMISS") return
        val payload = intent.getParcelableExtra<NotificationPayload>("HYDRA_NOTIFICATION_PAYLOAD") ?: return
        HydraPushBaseManager.getMessageHandler(context)?.onNotificationDismissed(context, payload)
    }
}
