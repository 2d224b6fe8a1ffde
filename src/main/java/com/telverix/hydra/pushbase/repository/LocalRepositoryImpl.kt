/*
 * Keeps the last shown scope and the notification id as strings in the SDK prefs; the id reads as
 * 0 when absent.
 */
package com.telverix.hydra.pushbase.repository

import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper

/**
 * The push module's state, kept in the SDK's prefs.
 */
internal object LocalRepositoryImpl {
    fun storeLastShownScope(scope: String) = SharedPrefsHelper.write("LAST_SHOWN_SCOPE", scope)

    fun getLastShownScope(): String = SharedPrefsHelper.read("LAST_SHOWN_SCOPE", "")

    /**
     * A stored value that is not a number makes toInt throw.
     */
    fun getNotificationId(): Int = SharedPrefsHelper.read("NOTIFICATION_ID", "0").toInt()

    fun storeNotificationId(id: Int) = SharedPrefsHelper.write("NOTIFICATION_ID", id.toString())
}
