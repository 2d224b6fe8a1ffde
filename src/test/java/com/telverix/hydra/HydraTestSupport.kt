package com.telverix.hydra

import android.app.Application
import android.os.Looper
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.NotificationConfig
import com.telverix.hydra.android.sdk.analytics.AnalyticsManager
import com.telverix.hydra.android.sdk.database.entity.UserEvent
import com.telverix.hydra.stubs.HydraBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun app(): Application = RuntimeEnvironment.getApplication()

/**
 * Starts the SDK as a host app does, sending to 127.0.0.1:[port] when given, and empties the queue
 * that earlier tests in this process left.
 */
internal fun startSdk(port: Int?, notificationConfig: NotificationConfig? = NotificationConfig(android.R.drawable.ic_dialog_info)): AnalyticsManager {
    val builder = HydraConfig.Builder(app(), "account-1")
    port?.let { builder.baseURL("http://127.0.0.1:$it/").sslPublicKey("pinned-on-https-only") }
    notificationConfig?.let { builder.notificationConfig(it) }
    val analytics = HydraAPI.initialize(app(), builder.build())
    runBlocking { HydraAPI.coreState!!.databaseManager.deleteAllUserEvents() }
    return analytics
}

/** Waits at most ten seconds for [condition], running the main looper meanwhile. */
internal fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

internal fun queuedRows(): List<UserEvent> = runBlocking { HydraAPI.coreState!!.databaseManager.getAllUserEvents(1000) }

internal fun HydraBackend.events(name: String): List<JSONObject> =
    accepted.map { JSONObject(it) }.filter { it.getString("name") == name }
