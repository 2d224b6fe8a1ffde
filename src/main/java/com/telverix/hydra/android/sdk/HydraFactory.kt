/*
 * Assembles the shared core state for one SDK instance: it copies the caller's config, then builds
 * the database, device info, callback, network, event and analytics components and stores each on
 * a new HydraCoreState. Every component gets the same copied config.
 */
package com.telverix.hydra.android.sdk

import android.content.Context

import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.callbacks.CallbackManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.event.EventManager
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.network.NetworkManager

object HydraFactory {

    internal fun getCoreState(context: Context, hydraConfig: HydraConfig): HydraCoreState {
        val hydraCoreState = HydraCoreState(context)

        // Working on a copy means later reassignment of fields on the caller's HydraConfig does
        // not reach the components built here.
        val config = HydraConfig(hydraConfig)
        hydraCoreState.config = config

        val hydraRoomDB = HydraRoomDB.getDatabase(context)
        val dbManager = DBManager(hydraRoomDB)
        hydraCoreState.databaseManager = dbManager

        val deviceInfo = DeviceInfo(context, config)
        hydraCoreState.deviceInfo = deviceInfo

        val callbackManager = CallbackManager()
        hydraCoreState.callbackManager = callbackManager

        // Order follows the arguments: network needs the database, callback and device objects,
        // event needs network, and analytics needs event.
        val networkManager = NetworkManager(context, config, dbManager, callbackManager, deviceInfo)
        hydraCoreState.networkManager = networkManager

        val eventManager = EventManager(context, config, networkManager, dbManager, callbackManager, deviceInfo)
        hydraCoreState.eventManager = eventManager

        // LifecycleManager is a Kotlin object, so the singleton itself is stored.
        hydraCoreState.lifecycleManager = LifecycleManager

        val analyticsManager = AnalyticsManager(context, config, callbackManager, eventManager, deviceInfo)
        hydraCoreState.analyticManager = analyticsManager

        return hydraCoreState
    }
}
