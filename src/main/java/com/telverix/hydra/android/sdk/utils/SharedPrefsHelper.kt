/*
 * Thin wrapper over one private prefs file; writes use apply, so reads see them at once and they
 * reach disk later.
 */
package com.telverix.hydra.android.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's one SharedPreferences file, prepared by HydraAPI.initialize.
 */
object SharedPrefsHelper {
    /**
     * Any call before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("hydra_prefs", Context.MODE_PRIVATE)
    }

    fun write(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun write(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun read(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    fun read(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun contains(key: String): Boolean = prefs.contains(key)

    /**
     * Clears only this file; the device id is kept in a separate file and stays.
     */
    fun removeAll() = prefs.edit().clear().apply()
}
