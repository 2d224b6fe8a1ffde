package com.telverix.hydra.pushbase.utils

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.pushbase.notification.model.NotificationPayload

internal object ValidationUtil {
    /**
     * A push is shown only with a title and a message.
     */
    fun isValidPayload(context: Context, payload: NotificationPayload): Boolean =
        payload.notificationBody.title.isNotBlank() && payload.notificationBody.message.isNotBlank()

    /**
     * A notification cannot be posted without a small icon.
     */
    fun hasMetaDataForShowingPush(): Boolean =
        (HydraAPI.defaultConfig?.notificationConfig?.smallIcon ?: 0) != 0
}
