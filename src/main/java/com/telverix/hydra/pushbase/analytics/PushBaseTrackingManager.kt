/*
 * Records push-related state and events through an optional AnalyticsManager. Permission and token
 * updates are compared with the last value kept in SharedPrefsHelper and are only reported when
 * they change, so repeated calls with the same value send nothing. Each notification lifecycle
 * step is sent as a named event, with scope, sender and result attributes built from the payload.
 * A null analytics manager turns every report into a no-op, but the preference writes still
 * happen.
 */
package com.telverix.hydra.pushbase.analytics

import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

internal class PushBaseTrackingManager(private val analyticsManager: AnalyticsManager?) {


    fun updatePermission(permission: Boolean) {
        // The stored default is false, so a first call with false counts as unchanged and is not
        // reported, while a first call with true is reported.
        if(permission != SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED",false)){
            SharedPrefsHelper.write("PUSH_PERMISSION_GRANTED", permission)
            analyticsManager?.pushUserUpdateAuto(fcmOpted = permission)
        }

    }

    /**
     * The push token from the host's push service, stored and reported the same way.
     */
    fun updateToken(token: String) {
        if (token != SharedPrefsHelper.read("PUSH_TOKEN", "")) {
            SharedPrefsHelper.write("PUSH_TOKEN", token)
            analyticsManager?.pushUserUpdateAuto(fcmToken = token)
        }
    }

    fun logNotificationReceived(payload: NotificationPayload) {
        Logger.v(" logNotificationReceived() : notification received $payload")
        analyticsManager?.pushDLREvent("push_notification_received", getAttributes(payload))

    }

    fun logNotificationShown(payload: NotificationPayload) {
        Logger.v(" logNotificationShown() : notification shown $payload")
        analyticsManager?.pushDLREvent("push_notification_view", getAttributes(payload))
    }

    fun logNotificationClick(payload: NotificationPayload) {
        Logger.v(" logNotificationClick() : notification clicked $payload")
        analyticsManager?.pushDLREvent("push_notification_click", getAttributes(payload))
    }

    fun logNotificationDismissed(payload: NotificationPayload) {
        Logger.v(" logNotificationDismissed() : notification dismissed $payload")
        analyticsManager?.pushDLREvent("push_notification_close", getAttributes(payload))
    }

    fun logNotificationRejected(payload: NotificationPayload, result:String) {
        Logger.v(" logNotificationRejected() : rejecting notification $result")
        analyticsManager?.pushDLREvent("push_notification_rejected", getAttributes(payload,result))
    }


    /**
     * result defaults to SUCCESS; only logNotificationRejected passes its own value. A null sender
     * id is replaced rather than omitted, so every event carries the senderId key.
     */
    private fun getAttributes(payload: NotificationPayload, result:String  = "SUCCESS"): Map<String, Any> {

        val attributes = mutableMapOf<String, Any>()

        attributes["scope"] = payload.scope
        attributes["senderId"] = payload.senderId ?: ""
        attributes["result"] = result

        return attributes
    }
}
