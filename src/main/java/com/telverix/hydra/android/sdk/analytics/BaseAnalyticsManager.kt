/*
 * Declares what an analytics backend must implement to report user sign-up, sign-in, profile
 * updates and sign-out, plus named behavioral and DLR events that can carry attribute maps.
 */
package com.telverix.hydra.android.sdk.analytics

abstract class BaseAnalyticsManager {
    abstract fun pushUserSignin(cuid: String, firstName: String?, lastName: String?, email: String?, phone: String?,
                                customData: Map<String, Any>?)

    abstract fun pushUserUpdate(cuid: String, firstName: String?, lastName: String?, email: String?, phone: String?,
                                customData: Map<String, Any>?)

    /**
     * Unlike sign-in and update, sign-up requires every profile field to be non-null.
     */
    abstract fun pushUserSignup(cuid: String, firstName: String, lastName: String, email: String, phone: String,
                                customData: Map<String, Any>?)

    abstract fun pushUserUpdateAuto(fcmToken: String? = null, fcmOpted: Boolean? = null)

    abstract fun pushUserSignOut(cuid: String)

    abstract fun pushEvent(eventName: String, attributes: Map<String, Any>?)

    abstract fun pushDLREvent(eventName: String, attributes: Map<String, Any>?)
}
