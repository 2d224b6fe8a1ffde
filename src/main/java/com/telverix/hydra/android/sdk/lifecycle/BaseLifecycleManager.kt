/*
 * Registration contract: one call for all observers, plus separate calls for the process lifecycle
 * and for activity callbacks.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Application
import android.content.Context

internal interface BaseLifecycleManager {
    fun registerObservers(application: Application)
    fun registerForApplicationLifecycle(context: Context)
    fun registerActivityLifecycleObserver(application: Application)
}
