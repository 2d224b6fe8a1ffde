/*
 * Parcelable title, message, optional image and optional single call to action of a push.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class NotificationBody(
    val title: String,
    val message: String,
    val image: String?,
    val cta: CTA?
) : Parcelable
