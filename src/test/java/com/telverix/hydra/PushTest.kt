/*
 * Feeds push payload bundles to the SDK's message handler, then checks the posted notifications,
 * the listener's callbacks and the delivery events that reach the backend. Each test signs up u1
 * against its own HydraBackend, with notification permission granted unless the test says
 * otherwise. The listener set before each test records every callback, with its scope, in order in
 * calls. receive builds a full payload in which the body, the custom data and the expandable
 * details are each JSON serialized to a string.
 */
package com.telverix.hydra

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.sun.net.httpserver.HttpServer
import com.telverix.hydra.android.sdk.NotificationConfig
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.HydraPushReceiver
import com.telverix.hydra.pushbase.action.PushActionActivity
import com.telverix.hydra.pushbase.listener.HydraPushNotificationListener
import com.telverix.hydra.pushbase.permissions.PermissionActivity
import com.telverix.hydra.pushbase.permissions.PermissionHandler
import com.telverix.hydra.stubs.HydraBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val backend = HydraBackend().start(0)
    private val calls = mutableListOf<String>()
    private val notificationManager get() = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun listen() {
        HydraPushBaseManager.setPushNotificationListener(object : HydraPushNotificationListener {
            override fun onNotificationReceived(context: Context, payload: Bundle) {
                calls += "received " + payload.getString("scope")
            }

            override fun onNotificationClick(context: Context, payload: Bundle) {
                calls += "click " + payload.getString("scope")
            }

            override fun onNotificationDismissed(context: Context, payload: Bundle) {
                calls += "dismissed " + payload.getString("scope")
            }
        })
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * Passing config as null builds the SDK with no NotificationConfig, and granted false leaves
     * POST_NOTIFICATIONS ungranted. The rejection test uses both.
     */
    private fun signedUp(config: NotificationConfig? = NotificationConfig(android.R.drawable.ic_dialog_info), granted: Boolean = true) =
        startSdk(backend.port(), config).apply {
            pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
            if (granted) shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }

    private fun cta(text: String, type: String, action: String) =
        JSONObject().put("actionText", text).put("type", type).put("action", action)

    private fun receive(scope: String, style: String = "BIG_TEXT", image: String = "", title: String = "Sale") {
        val bundle = Bundle().apply {
            putString("cuid", "u1")
            putString("scope", scope)
            putString("senderId", "sender-1")
            // The main call-to-action is itself a JSON string nested inside the body's JSON.
            putString("body", JSONObject().put("title", title).put("message", "Half price")
                .put("cta", cta("Open", "DEEP_LINK", "hydra://offers").toString()).toString())
            putString("custom", JSONArray().put(JSONObject().put("key", "k").put("value", "v")).toString())
            // Four buttons are sent, and the first test expects only the first three to become
            // notification actions.
            putString("expandableDetails", JSONObject().put("message", "All shoes, half price").put("style", style)
                .put("image", image).put("ctas", JSONArray().put(cta("Shoes", "EXTERNAL_URL", "https://shop.example/shoes"))
                    .put(cta("Bags", "DEEP_LINK", "hydra://bags")).put(cta("Hats", "DEEP_LINK", "hydra://hats"))
                    .put(cta("Socks", "DEEP_LINK", "hydra://socks")).toString()).toString())
        }
        // A null handler makes receive do nothing, and the test's waits then time out.
        HydraPushBaseManager.getMessageHandler(app())?.onMessageReceived(app(), bundle)
    }

    private fun posted(): List<Pair<Int, Notification>> = notificationManager.activeNotifications.map { it.id to it.notification }

    private fun template(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEMPLATE)

    private fun dlr(name: String) = backend.events(name).map { it.getJSONObject("payload") }

    @Test
    fun aPushIsShownReportedAndReplacedByScope() {
        signedUp()
        receive("s1")
        waitFor("the notification") { posted().size == 1 }
        val (firstId, notification) = posted().single()
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT))
        // The BIG_TEXT style from the expandable details is expected to give BigTextStyle, with
        // their message as the big text.
        assertEquals("android.app.Notification\$BigTextStyle", template(notification))
        assertEquals("All shoes, half price", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(listOf("Shoes", "Bags", "Hats"), notification.actions.map { it.title.toString() })
        assertEquals("hydra_default_channel", notification.channelId)
        // Expects one received event and one view event, each a delivery event whose payload
        // carries the scope and a result.
        waitFor("received and view events") { dlr("push_notification_received").size == 1 && dlr("push_notification_view").size == 1 }
        assertEquals("s1", dlr("push_notification_view").single().getString("scope"))
        assertEquals("SUCCESS", dlr("push_notification_received").single().getString("result"))
        assertEquals(listOf("received s1"), calls)

        // An 8 by 4 pixel RGB PNG made in memory, served from a loopback HTTP server on a free
        // port.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sale.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
            start()
        }
        try {
            receive("s1", "BIG_PICTURE", "http://127.0.0.1:${images.address.port}/sale.png")
            // Waits until exactly one notification is shown and it uses BigPictureStyle. A push
            // with the same scope replaces the first notification instead of adding a second.
            waitFor("the same-scope push in place of the first") { posted().singleOrNull()?.let { template(it.second) }?.endsWith("BigPictureStyle") == true }
        } finally {
            images.stop(0)
        }
        assertEquals(firstId, posted().single().first)
        // A width of 8 shows that the downloaded PNG was decoded into the picture.
        assertEquals(8, posted().single().second.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!.width)

        receive("s2")
        // Waits for exactly one notification under a different id. With the default config, the
        // new scope's push takes the old one's place.
        waitFor("the new scope's notification") { posted().singleOrNull()?.first?.let { it != firstId } == true }
    }

    @Test
    fun withMultipleNotificationsEnabledEachPushStays() {
        // With this config, the test expects all three pushes to stay posted, two of them in scope
        // s1.
        signedUp(NotificationConfig(android.R.drawable.ic_dialog_info, -1, true))
        // Hold every IO worker, so that each push is built only after the next one has arrived.
        val gate = CountDownLatch(1)
        // Dispatchers.IO allows max(64, processor count) threads by default, so this many blocked
        // coroutines occupy every one of them until countDown.
        repeat(maxOf(64, Runtime.getRuntime().availableProcessors())) { CoroutineScope(Dispatchers.IO).launch { gate.await() } }
        receive("s1", title = "One")
        receive("s1", title = "Two")
        receive("s2", title = "Three")
        gate.countDown()
        waitFor("three notifications") { posted().size == 3 }
        assertEquals(setOf("One", "Two", "Three"), posted().map { it.second.extras.getString(Notification.EXTRA_TITLE) }.toSet())
    }

    @Test
    fun withoutPermissionOrIconNothingIsShownAndAnInvalidPushIsDropped() {
        signedUp(granted = false)
        // A title of one space makes the push invalid, and the later checks expect no received
        // event and no listener call for it.
        receive("invalid", title = " ")
        receive("s1")
        waitFor("the push received and rejected") { dlr("push_notification_received").size == 1 && dlr("push_notification_rejected").size == 1 }
        // The valid push is reported as received and then rejected for the missing permission.
        assertEquals("PERMISSION_NOT_GRANTED", dlr("push_notification_rejected").single().getString("result"))

        // This second start passes no NotificationConfig but grants the permission, so only the
        // icon is missing. startSdk empties the queue while the backend keeps what it accepted,
        // hence index 1 below.
        signedUp(config = null)
        receive("s2")
        waitFor("the icon rejection") { dlr("push_notification_rejected").size == 2 }
        assertEquals("APP_ICON_IS_NOT_PROVIDED", dlr("push_notification_rejected")[1].getString("result"))
        assertTrue(posted().isEmpty())
        assertEquals(listOf("s1", "s2"), dlr("push_notification_received").map { it.getString("scope") })
        assertEquals(listOf("received s1", "received s2"), calls)
    }

    @Test
    fun tapsOpenTheTargetsAndASwipeIsReported() {
        signedUp()
        receive("s1")
        waitFor("the notification") { posted().size == 1 }
        val notification = posted().single().second

        // savedIntent is the Intent that the content PendingIntent would deliver, so creating
        // PushActionActivity from it plays a tap on the notification.
        val tap = Robolectric.buildActivity(PushActionActivity::class.java, shadowOf(notification.contentIntent).savedIntent).create().get()
        assertTrue(tap.isFinishing)
        assertTrue(posted().isEmpty())
        // The started activity is an ACTION_VIEW of the body's deep link, with the scope added as
        // an extra.
        val deepLink = shadowOf(tap).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, deepLink.action)
        assertEquals(Uri.parse("hydra://offers"), deepLink.data)
        assertEquals("s1", deepLink.getStringExtra("scope"))

        // The first button, Shoes, is an EXTERNAL_URL, and its address becomes the started
        // intent's data.
        val button = Robolectric.buildActivity(PushActionActivity::class.java, shadowOf(notification.actions[0].actionIntent).savedIntent).create().get()
        assertEquals(Uri.parse("https://shop.example/shoes"), shadowOf(button).nextStartedActivity.data)

        // Delivering the delete intent straight to the receiver plays a swipe.
        HydraPushReceiver().onReceive(app(), shadowOf(notification.deleteIntent).savedIntent)
        waitFor("two clicks and a close") { dlr("push_notification_click").size == 2 && dlr("push_notification_close").size == 1 }
        // The body tap and the button tap each count as a click, and the swipe then counts as a
        // dismissal.
        assertEquals(listOf("received s1", "click s1", "click s1", "dismissed s1"), calls)
    }

    @Test
    fun thePermissionAnswerReachesTheListenerAndTheBackend() {
        signedUp(granted = false)
        val answers = mutableListOf<Boolean>()
        for (granted in listOf(true, false)) {
            // The callback gets the answer. The request starts PermissionActivity, which is built
            // here from the next started intent.
            PermissionHandler.requestNotificationPermission(app()) { answers += it }
            val activity = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app()).nextStartedActivity).setup().get()
            // Robolectric records the activity's requestPermissions call, and its request code is
            // fed back with the chosen result.
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            assertTrue(activity.isFinishing)
        }
        assertEquals(listOf(true, false), answers)
        // Each answer is expected as its own user_update, marked auto_generated. The values are
        // compared as a set, since their order at the backend is not checked.
        waitFor("both changes reported") { backend.events("user_update").size == 2 }
        val reported = backend.events("user_update").map { it.getJSONObject("payload") }
        assertEquals(setOf(true, false), reported.map { it.getBoolean("push_opted") }.toSet())
        assertTrue(reported.all { it.getBoolean("auto_generated") })
    }

    @Test
    fun aNewPushTokenIsStoredAndReportedOnce() {
        val analytics = signedUp()
        HydraPushBaseManager.onNewToken(app(), "token-1")
        // Sending the same token twice must give a single user_update.
        HydraPushBaseManager.onNewToken(app(), "token-1")
        analytics.pushUserSignin("u1", null, null, null, null, null)
        waitFor("the token update and the sign-in") { backend.events("user_update").size == 1 && backend.events("user_signin").size == 1 }
        assertEquals("token-1", backend.events("user_update").single().getJSONObject("payload").getString("interface_id"))
        // The sign-in that follows carries the stored token as interface_id too.
        assertEquals("token-1", backend.events("user_signin").single().getJSONObject("payload").getString("interface_id"))
        assertFalse(backend.events("user_update").single().getJSONObject("payload").has("push_opted"))
    }
}
