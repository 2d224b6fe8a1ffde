/*
 * Hook for the app going to the background; EventManager sends queued events at that point.
 */
package com.telverix.hydra.android.sdk.push.listener

import android.content.Context

interface AppBackgroundListener {
    fun onBackground(context: Context)
}
