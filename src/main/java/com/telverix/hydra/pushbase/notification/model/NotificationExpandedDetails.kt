/*
 * Parcelable content for the expanded view: message, optional image, the buttons and the STYLE to
 * draw it with.
 */
package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class NotificationExpandedDetails(
    val message: String,
    val image: String?,
    val ctas: List<CTA>,
    val style: STYLE
) : Parcelable
