/*
 * ExampleApplication starts the SDK in onCreate against the backend named by the hydra.baseUrl
 * system property. HostExample runs under Robolectric with that application and signs up a user,
 * sends an event and hands in a push. It then polls for up to ten seconds until the queue is empty
 * and a notification shows. Finally it prints the notifications and the number of events still
 * queued, and it asserts nothing.
 */
package com.telverix.hydra.example

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.NotificationConfig
import com.telverix.hydra.pushbase.HydraPushBaseManager
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's example, the host app's part: its Application starts the SDK against the backend
 * named by -Dhydra.baseUrl.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // error throws IllegalStateException when hydra.baseUrl is missing, so start-up fails with
        // the hint. The sslPublicKey is given because the builder rejects a base URL without one.
        val config = HydraConfig.Builder(this, "example-account")
            .baseURL(System.getProperty("hydra.baseUrl") ?: error("run with -Dhydra.baseUrl=http://127.0.0.1:PORT/"))
            .sslPublicKey("pinned-on-https-only")
            .notificationConfig(NotificationConfig(android.R.drawable.ic_dialog_info))
            .build()
        HydraAPI.initialize(this, config)
    }
}

/**
 * Runs the host app under Robolectric, which plays Android's part, and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // Expected to be set by the initialize call in ExampleApplication.onCreate, which
        // Robolectric runs before the test.
        val analytics = HydraAPI.analyticsManager!!
        analytics.pushUserSignup("user-42", "Ada", "Lovelace", "ada@example.com", "+15550100", null)
        analytics.pushEvent("product_viewed", mapOf("sku" to "SKU-1"))
        // A minimal push: no cuid, no sender and no expandable details, and an empty custom array.
        HydraPushBaseManager.getMessageHandler(app)?.onMessageReceived(app, Bundle().apply {
            putString("scope", "spring-sale")
            putString("body", """{"title":"Spring sale","message":"Half price today"}""")
            putString("custom", "[]")
        })

        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val end = System.currentTimeMillis() + 10_000
        // Stays -1 only if the loop never ran.
        var queued = -1
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            queued = runBlocking { HydraAPI.coreState!!.databaseManager.getAllUserEvents(100) }.size
            // Ends early once both conditions hold; otherwise the last count is printed after ten
            // seconds.
            if (queued == 0 && notificationManager.activeNotifications.isNotEmpty()) break
            Thread.sleep(100)
        }
        notificationManager.activeNotifications.forEach {
            println("notification shown: " + it.notification.extras.getString(Notification.EXTRA_TITLE) +
                " / " + it.notification.extras.getString(Notification.EXTRA_TEXT))
        }
        println("events still queued (0 = the backend accepted them all): $queued")
    }
}
