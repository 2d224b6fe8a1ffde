/*
 * Forwards each activity callback one to one to a LifecycleCallbackListener, passing only the
 * activity, so the saved-state Bundle of onActivityCreated is dropped.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityLifecycleObserver(
    private val listener: LifecycleCallbackListener
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = listener.onActivityCreated(activity)

    override fun onActivityStarted(activity: Activity) = listener.onActivityStarted(activity)

    override fun onActivityResumed(activity: Activity) = listener.onActivityResume(activity)

    override fun onActivityPaused(activity: Activity) = listener.onActivityPause(activity)

    override fun onActivityStopped(activity: Activity) = listener.onActivityStopped(activity)

    /**
     * Saved state is not forwarded, because the listener has no method for it.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) = listener.onActivityDestroyed(activity)
}
