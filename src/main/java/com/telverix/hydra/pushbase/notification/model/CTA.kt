package com.telverix.hydra.pushbase.notification.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * A call to action: a button text, its kind and its target.
 */
@Keep
@Parcelize
data class CTA(
    val actionText: String,
    val type: CTATYPE,
    val action: String?
) : Parcelable
