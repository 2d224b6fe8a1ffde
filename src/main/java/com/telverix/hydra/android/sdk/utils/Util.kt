package com.telverix.hydra.android.sdk.utils

/**
 * Keeps the push token and permission in memory while the prefs are reset.
 */
object Util {
    private val cache = mutableMapOf<String, Any>()

    fun cachePushInfo() {
        cache["push_token"] = SharedPrefsHelper.read("PUSH_TOKEN", "")
        cache["push_permission"] = SharedPrefsHelper.read("PUSH_PERMISSION_GRANTED", false)
    }

    fun getCachedData(): Map<String, Any> = cache
}
