package com.telverix.hydra.android.sdk.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.permissions.PermissionHandler

/**
 * The push module's part of each app foreground.
 */
internal object HydraPushManager {
    @Volatile
    private var initialized = false

    /**
     * The user may have changed the notification setting while the app was away.
     */
    fun onAppOpen(context: Context) {
        HydraPushBaseManager.getTrackingManager(context)
            .updatePermission(PermissionHandler.isNotificationEnabled(context))
    }

    /**
     * Prepares the push module once: the channel that NotificationBuilder posts to.
     */
    fun initializeModules(context: Context) {
        if (initialized) return
        initialized = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel("hydra_default_channel", "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
