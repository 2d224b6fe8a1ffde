package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How pushes are shown: smallIcon is a drawable resource id, notificationColor a colour resource
 * id (-1 for none).
 */
@Parcelize
data class NotificationConfig(
    val smallIcon: Int,
    val notificationColor: Int = -1,
    private val multipleNotificationInDrawerEnabled: Boolean = false
) : Parcelable {
    fun isMultipleNotificationInDrawerEnabled(): Boolean = multipleNotificationInDrawerEnabled
}
