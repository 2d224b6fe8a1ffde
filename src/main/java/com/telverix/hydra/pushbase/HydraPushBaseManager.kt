package com.telverix.hydra.pushbase

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.pushbase.analytics.PushBaseTrackingManager
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener

/**
 * The host's way into the push module: its push service hands each message Bundle to
 * getMessageHandler(context)?.onMessageReceived(context, bundle) and each new token to onNewToken.
 */
object HydraPushBaseManager {
    @Volatile
    private var messageHandler = PushMessageHandler(null)

    fun setPushNotificationListener(listener: HydraPushNotificationListener?) {
        messageHandler = PushMessageHandler(listener)
    }

    fun getMessageHandler(context: Context): PushMessageHandler? = messageHandler.apply {
        if (trackingManager == null) trackingManager = getTrackingManager(context)
    }

    fun onNewToken(context: Context, token: String) {
        getTrackingManager(context).updateToken(token)
    }

    internal fun getTrackingManager(context: Context): PushBaseTrackingManager =
        PushBaseTrackingManager(HydraAPI.analyticsManager)
}
