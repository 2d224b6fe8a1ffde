package com.telverix.hydra.android.sdk.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes the whole process: STARTED is the app coming to the foreground, STOPPED going to the
 * background.
 */
internal class ApplicationLifecycleObserver(
    private val context: Context,
    private val listener: LifecycleCallbackListener
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) = listener.onAppForeground(context)

    override fun onStop(owner: LifecycleOwner) = listener.onAppBackground(context)
}
