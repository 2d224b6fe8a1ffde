/*
 * Turns a parsed NotificationPayload into a NotificationCompat.Builder that is ready to be posted
 * under notificationId. buildNotification runs a fixed sequence: it overwrites the payload's
 * channel id, sets the title and text, applies the small icon and color from
 * HydraAPI.defaultConfig, adds a large icon, and picks a big-text or big-picture style from the
 * expanded details. It then wires the tap and dismiss PendingIntents and one intent per action
 * button. The image steps are suspend functions, so building must happen inside a coroutine. The
 * channelId written to the payload is also the value carried in the intent extras.
 */
package com.telverix.hydra.pushbase.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationCompat

import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.pushbase.HydraPushReceiver
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.notification.model.STYLE
import com.telverix.hydra.pushbase.utils.Util

class NotificationBuilder(
    private val context: Context,
    private val notificationPayload: NotificationPayload,
    private val notificationId: Int,
    private val actionIntent: Intent
) {

    /**
     * The call order matters: the channel id must be set before the builder is constructed, and
     * the intents come last so they carry the payload as it stands at that point.
     */
    suspend fun buildNotification(): NotificationCompat.Builder {
        // setUpNotificationChannel writes channelId onto the payload, so it has to run before the
        // constructor on the next line reads it.
        setUpNotificationChannel()
        val notificationBuilder = NotificationCompat.Builder(context, notificationPayload.channelId)
        notificationBuilder.setContentTitle(notificationPayload.notificationBody.title)
            .setContentText(notificationPayload.notificationBody.message)
        setNotificationSmallIcon(notificationBuilder)
        // The large icon prefers the body image, while the big picture prefers the expanded image.
        // With both present, each uses a different picture; with only one present, both steps
        // download the same URL.
        setNotificationLargeIcon(notificationBuilder)
        setNotificationColor(notificationBuilder)
        // Null expanded details, or a style other than these two, leaves the plain collapsed title
        // and message layout.
        when (notificationPayload.notificationExpandedDetails?.style) {
            STYLE.BIG_TEXT ->
                buildBigTextNotification(notificationBuilder)
            STYLE.BIG_PICTURE ->
                buildBigPictureNotification(notificationBuilder)
            else -> {}
        }
        // Auto-cancel removes the notification from the shade once its content intent fires.
        notificationBuilder.setAutoCancel(true)
        // The dismiss broadcast and the tap intent both use notificationId as their request code.
        // Action buttons are offset so that their PendingIntents stay distinct from these.
        addClickAndClearCallbacks(notificationBuilder)
        addActionButtonToNotification(notificationBuilder)
        return notificationBuilder
    }

    private fun buildBigTextNotification(notificationBuilder: NotificationCompat.Builder): NotificationCompat.Builder {
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(notificationPayload.notificationExpandedDetails?.message)
        notificationBuilder.setStyle(bigTextStyle)
        return notificationBuilder
    }

    /**
     * Picks the expanded image first and falls back to the body image. If neither is non-blank,
     * the builder is returned with no style applied.
     */
    private suspend fun buildBigPictureNotification(notificationBuilder: NotificationCompat.Builder): NotificationCompat.Builder {
        val url = if (!notificationPayload.notificationExpandedDetails?.image.isNullOrBlank()) {
            notificationPayload.notificationExpandedDetails!!.image!!
        } else if (!notificationPayload.notificationBody.image.isNullOrBlank()) {
            notificationPayload.notificationBody.image!!
        } else {
            /* if image is not present */
            return notificationBuilder
        }

        var bitmap: Bitmap = Util.downloadImageBitmap(url)

        /* Landscape Support */
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // Only on API 30 and lower is the bitmap rescaled. A null result abandons the
            // big-picture style entirely, although the large icon set earlier stays in place.
            bitmap = Util.scaleLandscapeBitmap(context, bitmap) ?: return notificationBuilder
        }
        val bigPictureStyle = NotificationCompat.BigPictureStyle()
            .bigPicture(bitmap)
            .setBigContentTitle(notificationPayload.notificationBody.title)
            .bigLargeIcon(null)

        notificationBuilder.setStyle(bigPictureStyle)
            .setChannelId(notificationPayload.channelId)
        return notificationBuilder
    }

    fun addClickAndClearCallbacks(builder: NotificationCompat.Builder) {
        /* notification dismiss callback */
        val deletionIntent =
            Intent(context, HydraPushReceiver::class.java).apply {
                // The receiver gets the whole payload under this key, and the action string lets
                // it recognise a dismissal.
                putExtra("HYDRA_NOTIFICATION_PAYLOAD", notificationPayload)
                action = "ACTION_NOTIFICATION_DISMISS"
            }
        // Using notificationId as the request code keeps the delete broadcasts of different
        // notifications apart.
        builder.setDeleteIntent(Util.getPendingIntentBroadcast(context, notificationId, deletionIntent))

        /* Notification click callback */
        val pendingIntent = Util.getPendingIntentActivity(context, notificationId, actionIntent)
        builder.setContentIntent(pendingIntent)
    }

    private fun setUpNotificationChannel() {
        // Every notification is assigned this one channel id, whatever the payload held. This
        // method only assigns the id; it does not create the channel.
        notificationPayload.channelId = "hydra_default_channel"
    }

    private fun setNotificationSmallIcon(notificationBuilder: NotificationCompat.Builder) {
        // If the config, the notification config or the icon is null, no small icon is set here.
        HydraAPI.defaultConfig?.notificationConfig?.smallIcon?.let {
            notificationBuilder.setSmallIcon(it)
        }
    }

    private fun setNotificationColor(notificationBuilder: NotificationCompat.Builder) {
        val notificationColor = HydraAPI.defaultConfig?.notificationConfig?.notificationColor
        // The value is treated as a color resource id and resolved through resources; a value of
        // -1 means no color is set.
        if (notificationColor != null && notificationColor != -1) {
            notificationBuilder.setColor(
                context.resources.getColor(
                    notificationColor
                )
            )
        }
    }

    private suspend fun setNotificationLargeIcon(notificationBuilder: NotificationCompat.Builder) {
        // The order is the reverse of buildBigPictureNotification: the body image comes first,
        // then the expanded image.
        val url = if (!notificationPayload.notificationBody.image.isNullOrBlank()) {
            notificationPayload.notificationBody.image!!
        } else if (!notificationPayload.notificationExpandedDetails?.image.isNullOrBlank()) {
            notificationPayload.notificationExpandedDetails!!.image!!
        } else {
            /* If large image is not present */
            return
        }

        val bitmap: Bitmap = Util.downloadImageBitmap(url)
        notificationBuilder.setLargeIcon(bitmap)
    }

    private fun addActionButtonToNotification(notificationBuilder: NotificationCompat.Builder) {
        val actions = notificationPayload.notificationExpandedDetails?.ctas
        // A null or empty CTA list adds no buttons.
        if (actions.isNullOrEmpty()) return
        // An exception on any button stops the loop. Buttons added before it remain, and the
        // builder is still returned.
        try {
            for (i in actions.indices) {
                val redirectIntent =
                    getRedirectIntent(context, actions[i], notificationId, notificationPayload)
                val pendingIntent: PendingIntent =
                    Util.getPendingIntentActivity(context, notificationId + i + 1000, redirectIntent)
                notificationBuilder.addAction(
                    NotificationCompat.Action(
                        0,
                        actions[i].actionText,
                        pendingIntent
                    )
                )
            }
        } catch (e: Exception) {
            Logger.v("addActionButtonToNotification()")
        }
    }

    /**
     * Creates intent when user takes action on the notification.
     *
     * @param context        - application context
     * @param action         - "CTA" object
     * @param notificationId - id of the notification
     * @param payload        - parsed notification payload
     * @return - Returns intent with payloads, which is executed upon user action in the notification.
     */
    fun getRedirectIntent(
        context: Context, action: CTA,
        notificationId: Int, payload: NotificationPayload
    ): Intent {

        return Intent(context, PushActionActivity::class.java).apply {
            // A current-time action string makes each redirect intent's action differ, so two of
            // them are unlikely to compare equal under Intent.filterEquals.
            setAction(System.currentTimeMillis().toString())
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("HYDRA_NOTIFICATION_PAYLOAD", payload)
            // putExtra returns the Intent, so the notification id extra is chained onto the same
            // intent.
            putExtra("HYDRA_NOTIFICATION_ACTION", action)
                .putExtra("HYDRA_NOTIFICATION_ID", notificationId)
        }
    }
}
