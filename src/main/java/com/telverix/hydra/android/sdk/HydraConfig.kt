/*
 * Holds the settings one SDK instance runs with (account id, package name, optional server URL
 * with its SSL public key, location fields, log level, FCM and notification settings) and carries
 * them between components as a Parcelable. Builder checks the URL and key pairing and the account
 * id before calling the context constructor, while createDefaultInstance skips those checks and
 * marks the instance as default; both resolve the package name from the manifest. writeToParcel
 * and CREATOR must keep the same field order, because the reader feeds values by position into the
 * primary constructor.
 */
package com.telverix.hydra.android.sdk

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.webkit.URLUtil

import com.telverix.hydra.android.sdk.exceptions.HydraConfigurationException
import com.telverix.hydra.android.sdk.utils.LogType

/**
 * Primary constructor takes the parceled fields in the exact order CREATOR reads them, so a new
 * field needs matching changes at the same position in writeToParcel and createFromParcel.
 */
class HydraConfig(
        var accountId: String,
        internal var packageName: String?,
        internal var sslPublicKey: String?,
        internal var isDisableAppLaunchedEvent: Boolean,
        internal var isDefaultInstance: Boolean,
        @LogType.Type internal var debugLevel: Int,
        internal var baseURL: String? = null, internal var country: String? = null,
        internal var city: String? = null, internal var countryCode: String? = null,
        internal var captureViewPortDetails: Boolean = false,
        var fcmConfig: FcmConfig = FcmConfig.defaultFcmConfig(),
        val notificationConfig: NotificationConfig? = null
) : Parcelable {
    /**
     * Not a constructor parameter, not parceled and not set by the copy constructor, so every
     * instance, including one rebuilt from a Parcel, starts with this true.
     */
    internal var isSslPinningEnabled: Boolean = true

    /**
     * Copies each constructor field from another config; fcmConfig and notificationConfig are
     * passed as the same object references.
     */
    constructor(config: HydraConfig) : this(
            accountId = config.accountId,
            packageName = config.packageName,
            sslPublicKey = config.sslPublicKey,
            isDisableAppLaunchedEvent = config.isDisableAppLaunchedEvent,
            isDefaultInstance = config.isDefaultInstance,
            debugLevel = config.debugLevel,
            baseURL = config.baseURL,
            country = config.country,
            city = config.city,
            countryCode = config.countryCode,
            captureViewPortDetails = config.captureViewPortDetails,
            fcmConfig = config.fcmConfig,
            notificationConfig = config.notificationConfig)

    /**
     * Resolves packageName through ManifestInfo for the given context, storing an empty string
     * when that yields null; debugLevel defaults to the INFO level's int value.
     */
    constructor(
            context: Context,
            accountId: String,
            isDefaultInstance: Boolean,
            baseURL: String? = null,
            sslPublicKey: String? = null,
            country: String? = null,
            city: String? = null,
            countryCode: String? = null,
            captureViewPortDetails: Boolean = false,
            isDisableAppLaunchedEvent: Boolean = false,
            @LogType.Type debugLevel: Int = LogType.INFO.intValue(),
            fcmConfig: FcmConfig = FcmConfig.defaultFcmConfig(),
            notificationConfig: NotificationConfig? = null)
            : this(
            accountId = accountId,
            packageName = ManifestInfo.getInstance(context).packageName ?: "",
            sslPublicKey = sslPublicKey,
            isDisableAppLaunchedEvent = isDisableAppLaunchedEvent,
            isDefaultInstance = isDefaultInstance,
            debugLevel = debugLevel,
            baseURL = baseURL,
            country = country,
            city = city,
            countryCode = countryCode,
            captureViewPortDetails = captureViewPortDetails,
            fcmConfig = fcmConfig,
            notificationConfig = notificationConfig)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans go out as 1 or 0 ints and come back through != 0; nullable strings use writeString,
     * which also carries null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountId)
        parcel.writeString(packageName)
        parcel.writeString(sslPublicKey)
        parcel.writeInt(if (isDisableAppLaunchedEvent) 1 else 0)
        parcel.writeInt(if (isDefaultInstance) 1 else 0)
        parcel.writeInt(debugLevel)
        parcel.writeString(baseURL)
        parcel.writeString(country)
        parcel.writeString(city)
        parcel.writeString(countryCode)
        parcel.writeInt(if (captureViewPortDetails) 1 else 0)
        parcel.writeValue(fcmConfig)
        parcel.writeValue(notificationConfig)
    }

    /**
     * Collects optional settings through chained setters, each returning this same builder via
     * apply.
     */
    data class Builder(
            private val context: Context,
            private var accountId: String,
            private var baseURL: String? = null,
            private var sslPublicKey: String? = null,
            private var country: String? = null,
            private var city: String? = null,
            private var countryCode: String? = null,
            private var captureViewPortDetails: Boolean = false,
            private var fcmConfig: FcmConfig = FcmConfig.defaultFcmConfig(),
            private var notificationConfig: NotificationConfig? = null,
            private var isDisableAppLaunchedEvent: Boolean = false,
            @LogType.Type private var debugLevel: Int = LogType.INFO.intValue()) {


        fun baseURL(baseURL: String) = apply { this.baseURL = baseURL }
        fun sslPublicKey(sslPublicKey: String) = apply { this.sslPublicKey = sslPublicKey }
        fun country(country: String) = apply { this.country = country }
        fun city(city: String) = apply { this.city = city }
        fun countryCode(countryCode: String) = apply { this.countryCode = countryCode }
        fun captureViewPortDetails(captureViewPortDetails: Boolean) = apply { this.captureViewPortDetails = captureViewPortDetails }
        fun fcmConfig(fcmConfig: FcmConfig) = apply { this.fcmConfig = fcmConfig }
        fun notificationConfig(notificationConfig: NotificationConfig) = apply { this.notificationConfig = notificationConfig }
        fun isDisableAppLaunchedEvent(isDisableAppLaunchedEvent: Boolean) = apply { this.isDisableAppLaunchedEvent = isDisableAppLaunchedEvent }
        fun debugLevel(@LogType.Type debugLevel: Int) = apply { this.debugLevel = debugLevel }
        /**
         * Takes the LogType enum and stores its int value, so both overloads end in the same
         * field.
         */
        fun debugLevel(debugLevel: LogType) = apply { this.debugLevel = debugLevel.intValue() }

        @Throws(HydraConfigurationException::class)
        fun build(): HydraConfig {
            if ((baseURL != null && (sslPublicKey.isNullOrEmpty() || !URLUtil.isValidUrl(
                            baseURL))) || ((sslPublicKey != null) && (baseURL.isNullOrEmpty()))) {
                throw HydraConfigurationException(
                        "Provide both baseURL and Public Key together")
            } else if (accountId.isEmpty()) {
                throw HydraConfigurationException("Compulsory fields cannot be empty")
            } else {
                // Passes false as isDefaultInstance, so configs made by the builder are never
                // marked default.
                return HydraConfig(context, accountId, false, baseURL, sslPublicKey, country, city, countryCode, captureViewPortDetails,
                        isDisableAppLaunchedEvent,
                        debugLevel, fcmConfig, notificationConfig)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<HydraConfig> {
            override fun createFromParcel(parcel: Parcel): HydraConfig {
                // Kotlin evaluates arguments left to right, so each read takes the next value in
                // writeToParcel order; the !! throws if accountId comes back null.
                return HydraConfig(
                        parcel.readString()!!, parcel.readString(),
                        parcel.readString(),
                        parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(), parcel.readString(), parcel.readString(),
                        parcel.readInt() != 0, parcel.readValue(HydraConfig::class.java.classLoader) as FcmConfig,
                        parcel.readValue(HydraConfig::class.java.classLoader) as NotificationConfig?)
            }

            override fun newArray(size: Int): Array<HydraConfig?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Uses only the account id, with isDefaultInstance true and every other setting at its
         * default.
         */
        internal fun createDefaultInstance(context: Context, accountId: String): HydraConfig {
            return HydraConfig(context, accountId, true)
        }
    }
}
