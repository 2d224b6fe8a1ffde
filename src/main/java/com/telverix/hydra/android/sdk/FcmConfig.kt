package com.telverix.hydra.android.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Push (FCM) settings of a HydraConfig.
 */
@Parcelize
class FcmConfig : Parcelable {
    companion object {
        fun defaultFcmConfig(): FcmConfig = FcmConfig()
    }
}
