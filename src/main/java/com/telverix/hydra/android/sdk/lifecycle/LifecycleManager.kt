/*
 * Singleton that hooks the SDK into Android lifecycle events and turns them into app-state
 * changes. Registration creates one process-lifecycle observer and one activity-lifecycle
 * callback, each guarded by a null check outside the lock and repeated inside it. Both observers
 * call back into this object. Foreground sets AppState and starts HydraPushManager work.
 * Background clears the flag and hands the context to registered AppBackgroundListeners. The
 * per-activity callbacks do nothing.
 */
package com.telverix.hydra.android.sdk.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.telverix.hydra.android.sdk.push.HydraPushManager
import com.telverix.hydra.android.sdk.push.listener.AppBackgroundListener
import com.telverix.hydra.android.sdk.utils.AppState
import com.telverix.hydra.android.sdk.utils.Logger
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object LifecycleManager : BaseLifecycleManager,LifecycleCallbackListener {
    private var lifecycleObserver: ApplicationLifecycleObserver? = null
    private var activityObserver: ActivityLifecycleObserver? = null
    /**
     * Synchronized because listeners can be added from any thread while notifyListeners takes a
     * snapshot on a background thread.
     */
    private val listeners: MutableSet<AppBackgroundListener> =
        Collections.synchronizedSet(mutableSetOf())
    private val lock = Any()

    /**
     * registers application and activity observers
     */

    override fun registerObservers(application: Application) {
        // The lock is reentrant, so the nested synchronized blocks in the two register methods do
        // not deadlock here.
        synchronized(lock){
            registerForApplicationLifecycle(application.applicationContext)
            registerActivityLifecycleObserver(application)
        }
    }

    /**
     * registers to Application lifecycle observer
     */

    override fun registerForApplicationLifecycle(context: Context) {
        // Fast path without locking; the second check inside the lock ensures concurrent callers
        // create only one observer.
        if (lifecycleObserver!=null)
            return
        synchronized(lock) {
            if (lifecycleObserver != null) return
            // Assigned before the add is posted, so addObserver running later on the main thread
            // finds it.
            lifecycleObserver = ApplicationLifecycleObserver(context, this)
            // Lifecycle.addObserver must run on the main thread, so calls from other threads are
            // posted to the main looper.
            if(Looper.myLooper() == Looper.getMainLooper()){
                addObserver()
            }else{
                Handler(Looper.getMainLooper()).post {
                    addObserver()
                }
            }
        }
    }

    private fun addObserver() {
        try {
            val observer = lifecycleObserver ?: return
            //Lifecycle observers can be added only on main threads
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                observer
            )
        } catch (e: Exception) {
            // A failure is only logged; lifecycleObserver stays assigned, so later registration
            // calls return early at the null check.
            Logger.v("Error : addObserver()")
        }
    }

    /**
     * register activity observers
     */
    override fun registerActivityLifecycleObserver(application: Application) {
        if (activityObserver != null) return
        synchronized(lock){
            if (activityObserver==null){
                val observer = ActivityLifecycleObserver(this)
                activityObserver = observer
                application.registerActivityLifecycleCallbacks(observer)
            }
        }
    }

    fun addBackgroundListener(listener: AppBackgroundListener) {
        listeners.add(listener)
    }

    private fun notifyListeners(context: Context) {
        // Each background transition launches a new coroutine on Dispatchers.Default in a fresh
        // scope, so listeners run off the caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            // Iterating a synchronized set requires holding its monitor, so it is copied under the
            // lock and the listeners are called on the copy, outside it.
            synchronized(listeners) { listeners.toList() }.forEach {
                it.onBackground(context)
            }
        }
    }

    /**
     * Called when the app moves to the foreground
     */
    override fun onAppForeground(context: Context) {
        // The flag is set before the push manager calls, so code they trigger already sees the app
        // as foregrounded.
        AppState.appInForeground = true
        HydraPushManager.onAppOpen(context)
        HydraPushManager.initializeModules(context)
    }

    /**
     * Called when the app moves to the background
     */
    override fun onAppBackground(context: Context) {
        AppState.appInForeground = false
        notifyListeners(context)
    }

    override fun onActivityCreated(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPause(activity: Activity) {
    }

    override fun onActivityResume(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {

    }

}
