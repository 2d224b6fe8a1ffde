/*
 * Logs under one tag and prints a message only when its level is at or above logLevel; at INFO, v
 * is dropped and i is printed.
 */
package com.telverix.hydra.android.sdk.utils

import android.util.Log

object Logger {
    private const val TAG = "HydraSDK"

    @LogType.Type
    var logLevel: Int = LogType.INFO.intValue()

    fun v(message: String) {
        if (logLevel <= Log.VERBOSE) Log.v(TAG, message)
    }

    fun i(message: String) {
        if (logLevel <= Log.INFO) Log.i(TAG, message)
    }
}
