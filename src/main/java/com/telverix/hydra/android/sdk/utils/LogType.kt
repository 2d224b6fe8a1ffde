package com.telverix.hydra.android.sdk.utils

import android.util.Log
import androidx.annotation.IntDef

/**
 * Log levels: the Logger prints a message whose level is at or above the configured one.
 */
enum class LogType(private val value: Int) {
    VERBOSE(Log.VERBOSE),
    INFO(Log.INFO);

    fun intValue(): Int = value

    @IntDef(Log.VERBOSE, Log.INFO)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type
}
