package com.telverix.hydra.android.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID

/**
 * Device details sent with user events. The device id lives in its own prefs file, so it stays
 * for the install and survives the sign-out reset of the SDK's prefs.
 */
internal class DeviceInfo(context: Context, config: HydraConfig) {
    data class DeviceCachedInfo(val deviceId: String)

    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("hydra_device", Context.MODE_PRIVATE)

    init {
        if (!prefs.contains("DEVICE_ID")) {
            prefs.edit().putString("DEVICE_ID", UUID.randomUUID().toString()).apply()
        }
    }

    fun getDeviceCachedInfo(): DeviceCachedInfo? = prefs.getString("DEVICE_ID", null)?.let { DeviceCachedInfo(it) }

    /**
     * Blocks on Google Play services, so it is called off the main thread; null without them.
     */
    fun getAdvertisementId(): String? = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context).id
    } catch (e: Exception) {
        null
    }
}
