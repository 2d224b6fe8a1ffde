package com.telverix.hydra.android.sdk

import android.app.Application
import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper

/**
 * The SDK's start: the host app calls initialize once from its Application.
 */
object HydraAPI {
    var defaultConfig: HydraConfig? = null
        private set

    internal var coreState: HydraCoreState? = null

    /**
     * The AnalyticsManager built by the last initialize call, or null before it.
     */
    val analyticsManager: AnalyticsManager?
        get() = coreState?.analyticManager

    fun initialize(application: Application, config: HydraConfig): AnalyticsManager {
        defaultConfig = config
        SharedPrefsHelper.init(application)
        Logger.logLevel = config.debugLevel
        val state = HydraFactory.getCoreState(application, config)
        coreState = state
        LifecycleManager.registerObservers(application)
        return state.analyticManager
    }
}
