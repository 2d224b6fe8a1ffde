package com.telverix.hydra.pushbase.notification.model

import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Model class represents notification payload.
 */
@Keep
@Parcelize
data class NotificationPayload(
    val campaignId: String?,
    val cuid: String,
    val scope: String,
    val variationId: String?,
    val senderId: String?,
    val senderSource: String,
    val notificationBody: NotificationBody,
    val notificationExpandedDetails: NotificationExpandedDetails? = null,

    var channelId: String = "",
    val customData: Map<String, String>? = null,
    val payload: Bundle
): Parcelable
