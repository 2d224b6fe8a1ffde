/*
 * Turns an incoming push Bundle into a posted Android notification and routes the later dismiss,
 * click and action-button events to tracking, redirection and the host listener. onMessageReceived
 * parses the Bundle and validates it, then checks notification permission and required metadata.
 * It then chooses a notification id, attaches the payload and id to an Intent for
 * PushActionActivity, and builds and posts the notification on the IO dispatcher. The instance
 * keeps the last parsed payload and the tracking manager, and both are set only by
 * onMessageReceived. The scope check must read the previous scope before the current one is
 * stored.
 */
package com.telverix.hydra.pushbase

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.action.RedirectionHandler
import com.telverix.hydra.pushbase.analytics.PushBaseTrackingManager
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.notification.NotificationBuilder
import com.telverix.hydra.pushbase.notification.NotificationPayloadParser
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.permissions.PermissionHandler
import com.telverix.hydra.pushbase.repository.LocalRepositoryImpl
import com.telverix.hydra.pushbase.utils.ValidationUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

class PushMessageHandler(val listener: HydraPushNotificationListener?) {
    private val tag = "PushMessageHandler"
    /**
     * Set once per message. handleShouldShowMultipleNotification reads it, so it must only run
     * after parsing, and reading it before any message throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationPayload: NotificationPayload
    /**
     * Stays null until onMessageReceived runs on this instance, so the dismiss and click callbacks
     * on a fresh instance skip tracking and only reach redirection and the listener.
     */
    internal var trackingManager: PushBaseTrackingManager? = null

    fun onMessageReceived(context: Context, payload: Bundle) {
        trackingManager = HydraPushBaseManager.getTrackingManager(context)
        Logger.v("onMessageReceived(): Bundle reached MessageHandler $payload")
        notificationPayload = NotificationPayloadParser().parsePayload(payload)
        Logger.v("onMessageReceived(): Parsed payload $notificationPayload")

        //Validate notification
        if (!ValidationUtil.isValidPayload(context, notificationPayload)) {
            // An invalid payload returns before any tracking or listener callback, so it is
            // neither counted as received nor passed to the host.
            Logger.v("$tag onMessageReceived() : Not a valid payload.")
            return
        }

        // Received is logged before the permission and metadata checks, so pushes rejected below
        // are still counted as received and still reach the host listener.
        trackingManager?.logNotificationReceived(notificationPayload)

        // Callback to host about the notification object coming
        listener?.onNotificationReceived(context = context, payload = payload)

        //Check for permission is given
        if (!PermissionHandler.isNotificationEnabled(context)) {
            Logger.v("onMessageReceived(): User has not granted permission to show the notification with payload $payload")
            trackingManager?.logNotificationRejected(
                notificationPayload,
                "PERMISSION_NOT_GRANTED"
            )
            return
        }

        // Validate if required meta data is configured.
        if (!ValidationUtil.hasMetaDataForShowingPush()) {
            trackingManager?.logNotificationRejected(
                notificationPayload,
                "APP_ICON_IS_NOT_PROVIDED"
            )
            Logger.v("$tag onMessageReceived() : required meta to display push is missing")
            return
        }

        //check flag to display multiple notification in drawer.
        val shouldShowMultipleNotification = handleShouldShowMultipleNotification(context)

        // store scope for checking next push's scope
        LocalRepositoryImpl.storeLastShownScope(notificationPayload.scope)

        // When the flag is true the stored id is advanced and used. When it is false the stored id
        // is reused, so the new notification replaces the one already posted under that id.
        val generatedNotificationId = getNotificationId(shouldShowMultipleNotification)
        Logger.v("$tag getNotificationId()  generated $generatedNotificationId notificationId ")

        val intent = getRedirectIntent(context)
        // PushActionActivity gets the payload and id back from these extras, and
        // dismissNotificationAfterClick reads the id under the same key.
        intent.putExtra("HYDRA_NOTIFICATION_PAYLOAD", notificationPayload)
        intent.putExtra("HYDRA_NOTIFICATION_ID", generatedNotificationId)

        val notificationBuilder = NotificationBuilder(
            context = context,
            notificationPayload = notificationPayload,
            notificationId = generatedNotificationId,
            actionIntent = intent
        )

        // The notification is built and posted on the IO dispatcher, so this returns before
        // notify() runs, and logNotificationShown below is recorded before the notification is
        // actually posted. Each push builds from its own local builder.
        CoroutineScope(Dispatchers.IO).launch {
            val notification = notificationBuilder.buildNotification()
            // Stamps the notification with the build time on the IO thread, not the time the push
            // arrived.
            notification.setWhen(Clock.System.now().toEpochMilliseconds())
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(generatedNotificationId, notification.build())
        }

        trackingManager?.logNotificationShown(notificationPayload)
    }

    private fun getNotificationId(shouldUpdateGeneratedIdInDb: Boolean): Int {
        /*
        If flag is true , per push we increase the id and hence we can show multiple notification in drawer.
         */
        var nId = LocalRepositoryImpl.getNotificationId()
        // Example: with stored id 5 and the flag true, 6 is stored and returned. With the flag
        // false, 5 is returned and nothing is stored. A stored Int.MAX_VALUE - 1 increments to
        // Int.MAX_VALUE and is reset to 0, so Int.MAX_VALUE is never used as an id.
        if (shouldUpdateGeneratedIdInDb) {
            // Wrap the value
            nId++
            if (nId == Int.MAX_VALUE) {
                nId = 0
            }
            LocalRepositoryImpl.storeNotificationId(nId)
        }
        return nId
    }

    private fun handleShouldShowMultipleNotification(context: Context): Boolean {
        val sdkConfig = HydraAPI.defaultConfig
        var shouldShowMultipleNotification =
            sdkConfig?.notificationConfig?.isMultipleNotificationInDrawerEnabled()
                ?: false

        // With multiple notifications disabled, a push with a new scope cancels the notification
        // under the stored id and returns true so a fresh id is generated. A push with the same
        // scope returns false, so it reuses the id and updates the existing notification in place.
        if (!shouldShowMultipleNotification && LocalRepositoryImpl.getLastShownScope() != notificationPayload.scope) {
            Logger.v("$tag onMessageReceived() : showMultipleNotification is disabled, cancelling notification update.")
            shouldShowMultipleNotification = true

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(LocalRepositoryImpl.getNotificationId())
        }

        return shouldShowMultipleNotification
    }

    internal fun getRedirectIntent(context: Context): Intent {
        // Intent.filterEquals compares actions, so a per-millisecond action keeps each push's
        // intent from matching an earlier one. Two intents created within the same millisecond
        // would still share an action.
        val actionId = Clock.System.now().toEpochMilliseconds().toString()

        // Intent that opens PushActionActivity; a unique action keeps each intent distinct.
        val redirectIntent = Intent(context, PushActionActivity::class.java)
        redirectIntent.action = actionId
        // Needed to start an activity from a Context that may not be an Activity.
        redirectIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return redirectIntent
    }

    /**
     * To track event of notification being dismissed.
     *
     * @param context
     * @param payload
     */
    internal fun onNotificationDismissed(context: Context, payload: NotificationPayload) {
        // Like the click callbacks, this forwards only the raw payload Bundle to the listener, not
        // the parsed model.
        trackingManager?.logNotificationDismissed(payload)
        listener?.onNotificationDismissed(context = context, payload = payload.payload)
    }

    internal fun dismissNotificationAfterClick(context: Context, payload: Bundle) {
        try {
            // get notification id from the bundle
            val notificationId = payload.getInt("HYDRA_NOTIFICATION_ID", -1)
            if (notificationId != -1) {
                // cancel the notification
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notificationId)
                Logger.v("Dismissing notification with id $notificationId")
            }
        } catch (e: Exception) {
            Logger.v("$tag dismissNotificationAfterClick() : $e")
        }
    }

    /**
     * To track event of notification being clicked.
     *
     * @param activity
     * @param payload
     */
    internal fun onNotificationClick(activity: Activity, payload: NotificationPayload) {
        trackingManager?.logNotificationClick(payload)
        // Redirection runs before the host listener is told about the click.
        RedirectionHandler().onHandleRedirection(activity, payload)
        listener?.onNotificationClick(
            context = activity.applicationContext,
            payload = payload.payload
        )
    }

    /**
     * To track event of action buttons being clicked.
     *
     * @param activity
     * @param payload
     * @param cta
     */
    internal fun onActionClick(activity: Activity, payload: NotificationPayload, cta: CTA) {
        // An action-button click is recorded with the same click event as a body click. The CTA is
        // passed only to redirection, and the listener gets the same onNotificationClick callback
        // without the CTA.
        trackingManager?.logNotificationClick(payload)
        RedirectionHandler().onHandleRedirection(activity, payload, cta)
        listener?.onNotificationClick(
            context = activity.applicationContext,
            payload = payload.payload
        )
    }
}
