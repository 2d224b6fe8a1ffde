/*
 * Handles a notification-click intent delivered to an activity. It reads an optional action and
 * the notification payload from the intent extras, then either forwards the action to
 * ActionHandler or reports a plain click to the message handler. postClickProcessing separately
 * asks the message handler to dismiss the notification, passing the raw extras bundle.
 */
package com.telverix.hydra.pushbase.action

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

class ClickHandler {

    fun postClickProcessing(activity: Activity, payload: Bundle) {
        Logger.v("ClickHandler postClickProcessing(): $payload")
        HydraPushBaseManager.getMessageHandler(activity.applicationContext)?.dismissNotificationAfterClick(activity.applicationContext, payload)
    }

    fun onClick(activity: Activity, intent: Intent) {

        Logger.v("ClickHandler onClick(): $intent")

        val secondaryCTA = intent.getParcelableExtra<CTA>("HYDRA_NOTIFICATION_ACTION")
        val payload = intent.getParcelableExtra<NotificationPayload>("HYDRA_NOTIFICATION_PAYLOAD")

        // An action extra takes precedence over a plain body click; when neither extra is present,
        // nothing happens.
        if (secondaryCTA != null) {
            processActionClick(activity, secondaryCTA, payload!!)
        } else if (payload != null){
            HydraPushBaseManager.getMessageHandler(activity)?.onNotificationClick(activity, payload)
        }

    }

    private fun processActionClick(activity: Activity, secondaryCTA: CTA, payload: NotificationPayload) {
        val actionHandler = ActionHandler()
        Logger.v("ClickHandler processActionClick: $secondaryCTA")
        actionHandler.onActionPerformed(activity, secondaryCTA, payload)
    }
}
