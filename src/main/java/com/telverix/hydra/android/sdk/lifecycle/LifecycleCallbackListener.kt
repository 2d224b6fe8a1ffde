/*
 * Receives foreground and background changes with a Context, and each activity's lifecycle steps;
 * ApplicationLifecycleObserver and ActivityLifecycleObserver call it.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Activity
import android.content.Context

internal interface LifecycleCallbackListener {
    fun onAppForeground(context: Context)
    fun onAppBackground(context: Context)
    fun onActivityCreated(activity: Activity)
    fun onActivityDestroyed(activity: Activity)
    fun onActivityPause(activity: Activity)
    fun onActivityResume(activity: Activity)
    fun onActivityStarted(activity: Activity)
    fun onActivityStopped(activity: Activity)
}
