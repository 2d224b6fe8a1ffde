/*
 * Holds the managers built for one initialize call; HydraAPI keeps the latest instance and reads
 * analyticManager from it.
 */
package com.telverix.hydra.android.sdk

import android.content.Context
import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.callbacks.CallbackManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.event.EventManager
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.network.NetworkManager

/**
 * Holds the managers that HydraFactory builds for one start of the SDK.
 */
internal class HydraCoreState(val context: Context) {
    /**
     * Every field is lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: HydraConfig
    lateinit var databaseManager: DBManager
    lateinit var deviceInfo: DeviceInfo
    lateinit var callbackManager: CallbackManager
    lateinit var networkManager: NetworkManager
    lateinit var eventManager: EventManager
    lateinit var lifecycleManager: LifecycleManager
    lateinit var analyticManager: AnalyticsManager
}
