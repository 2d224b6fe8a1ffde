package com.telverix.hydra.pushbase.listener

import android.content.Context
import android.os.Bundle

import com.telverix.hydra.android.sdk.utils.Logger

/**
 * Every callback has a default body that only logs, so an implementer overrides just the events it
 * needs.
 */
interface HydraPushNotificationListener {
    /**
     * Callback when notification is received.
     * @param context context of application
     * @param payload notification payload bundle.
     */
    fun onNotificationReceived(context: Context, payload: Bundle) {
        Logger.v("Callback for notification is Received")
    }

    /**
     * Callback when notification is clicked.
     * @param context context of application
     * @param payload notification payload bundle.
     */
    fun onNotificationClick(context: Context, payload: Bundle) {
        Logger.v("Callback for notification is Clicked")
    }

    /**
     * Callback when notification is dismissed.
     * @param context context of application
     * @param payload notification payload bundle.
     */
    fun onNotificationDismissed(context: Context, payload: Bundle) {
        Logger.v("Callback for notification is dismissed")
    }

    /**
     * Callback when Custom Action is clicked.
     * @param context context of application
     * @param payload custom action payload.
     */
    fun handleCustomAction(context: Context, payload: String) {
        Logger.v("Callback for custom action")
    }
}
