/*
 * Process-wide foreground flag, volatile so that a write on one thread is seen on others.
 */
package com.telverix.hydra.android.sdk.utils

object AppState {
    @Volatile
    var appInForeground: Boolean = false
}
