/*
 * Drives process foreground and background through Robolectric activities, then checks how the SDK
 * reacts. The checks cover the AppState flag, the background listener and the default notification
 * channel. They also cover a user_update with push_opted, which should be queued on the first
 * foreground only.
 */
package com.telverix.hydra

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.telverix.hydra.android.sdk.lifecycle.LifecycleManager
import com.telverix.hydra.android.sdk.push.listener.AppBackgroundListener
import com.telverix.hydra.android.sdk.utils.AppState
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @Test
    fun foregroundAndBackgroundReachTheSdk() {
        // Android runs lifecycle-process's initializer provider at app start; Robolectric does not.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // No base URL is given, so the user_update is read from the local queue.
        val analytics = startSdk(null)
        analytics.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
        var backgrounded = false
        LifecycleManager.addBackgroundListener(object : AppBackgroundListener {
            override fun onBackground(context: Context) {
                backgrounded = true
            }
        })
        // Granted before the first activity starts, so the first foreground already sees the
        // permission.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // Runs the main-thread work that the activity's start posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppState.appInForeground)
        val notificationManager = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notificationManager.getNotificationChannel("hydra_default_channel"))
        waitFor("the granted permission reported") { queuedRows().any { it.eventName == "user_update" } }
        assertTrue(JSONObject(queuedRows().single { it.eventName == "user_update" }.eventData).getBoolean("push_opted"))

        first.pause().stop()
        // ProcessLifecycleOwner reports the process as stopped only after a short delay once the
        // last activity stops, so the clock is moved on by a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(AppState.appInForeground)
        waitFor("the background listener") { backgrounded }

        Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppState.appInForeground)
        Thread.sleep(300)
        // The second foreground, with the permission unchanged, must not queue another
        // user_update.
        assertEquals(1, queuedRows().count { it.eventName == "user_update" })
    }
}
