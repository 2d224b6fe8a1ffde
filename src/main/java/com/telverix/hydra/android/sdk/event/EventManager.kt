package com.telverix.hydra.android.sdk.event

import android.content.Context
import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.callbacks.BaseCallbackManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.network.NetworkManager
import com.telverix.hydra.android.sdk.push.listener.AppBackgroundListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Stores each event in Room, then sends what is queued. Rows leave the database only when the
 * backend accepted them; the rest go out on the next send or when the app goes to the background.
 */
internal class EventManager(
    context: Context,
    config: HydraConfig,
    private val networkManager: NetworkManager,
    private val dbManager: DBManager,
    callbackManager: BaseCallbackManager,
    deviceInfo: DeviceInfo
) : AppBackgroundListener {
    init {
        LifecycleManager.addBackgroundListener(this)
    }

    suspend fun queueEvent(context: Context, event: Event, eventType: EventType) {
        dbManager.queueEventToDB(context, event, eventType)
        sendQueued(context, eventType)
    }

    override fun onBackground(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            sendQueued(context, EventType.EVENT_BEHAVIORAL)
        }
    }

    private suspend fun sendQueued(context: Context, eventType: EventType) = sendLock.withLock {
        val requestJson = JSONObject().put("request_id", UUID.randomUUID().toString())
        networkManager.flushDbQueue(context, requestJson, eventType)
    }

    companion object {
        // One request at a time over the one database, so a row is never in two requests at once,
        // even when the SDK was started more than once.
        private val sendLock = Mutex()
    }
}
