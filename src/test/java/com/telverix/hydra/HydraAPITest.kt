/*
 * Checks SDK start-up and HydraConfig with no backend: the builder's checks, a round trip through
 * a Parcel, and where the package name comes from.
 */
package com.telverix.hydra

import android.os.Bundle
import android.os.Parcel
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.ManifestInfo
import com.telverix.hydra.android.sdk.NotificationConfig
import com.telverix.hydra.android.sdk.exceptions.HydraConfigurationException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HydraAPITest {
    @Test
    fun startBuildsManagersThatStoreTheHostsEvents() {
        // With no base URL given, the events are read back from the local queue rather than from a
        // backend.
        val analytics = startSdk(null)
        analytics.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
        analytics.pushEvent("opened", mapOf("screen" to "home"))
        waitFor("both events queued") { queuedRows().map { it.eventName }.containsAll(listOf("user_signup", "opened")) }
        val signup = queuedRows().first { it.eventName == "user_signup" }
        assertEquals("u1", signup.cuid)
        // eventData holds the call's fields as JSON text.
        assertEquals("Ada", JSONObject(signup.eventData).getString("first_name"))
        assertEquals("home", JSONObject(queuedRows().first { it.eventName == "opened" }.eventData).getString("screen"))
    }

    @Test
    fun builderRejectsABaseUrlWithoutKeyAndAnEmptyAccount() {
        // A base URL without an sslPublicKey must throw, and so must an empty account id.
        assertThrows(HydraConfigurationException::class.java) {
            HydraConfig.Builder(app(), "account-1").baseURL("https://api.example.com/").build()
        }
        assertThrows(HydraConfigurationException::class.java) { HydraConfig.Builder(app(), "").build() }
    }

    @Test
    fun configSurvivesTheParcel() {
        val config = HydraConfig.Builder(app(), "account-1").baseURL("https://api.example.com/").sslPublicKey("pin")
            .notificationConfig(NotificationConfig(7, 8, true)).build()
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Rewinds the parcel so that CREATOR reads from the first written byte.
        parcel.setDataPosition(0)
        val back = HydraConfig.CREATOR.createFromParcel(parcel) as HydraConfig
        assertEquals(NotificationConfig(7, 8, true), back.notificationConfig)
        assertEquals("https://api.example.com/", back.baseURL)
        assertEquals("account-1", back.accountId)
    }

    @Test
    fun packageNameComesFromTheManifestMetaDataElseTheApp() {
        // ManifestInfo keeps a static instance field. Clearing it before each build keeps the
        // second build from seeing a value left by the first.
        val instance = ManifestInfo::class.java.getDeclaredField("instance").apply { isAccessible = true }
        instance.set(null, null)
        assertEquals(app().packageName, HydraConfig.Builder(app(), "account-1").build().packageName)
        instance.set(null, null)
        // A packageName entry in the application's manifest meta-data is expected to take
        // precedence over the app's own package name.
        shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("packageName", "com.host.alias") }
        assertEquals("com.host.alias", HydraConfig.Builder(app(), "account-1").build().packageName)
    }
}
