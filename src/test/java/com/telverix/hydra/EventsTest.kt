package com.telverix.hydra

import android.util.Base64
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.database.entity.toClientCredentialsResponse
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.stubs.HydraBackend
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * A var, since two tests replace the backend: one restarts it on the same port and one
     * restarts it with TLS.
     */
    private var backend = HydraBackend().start(0)

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun eachCallReachesTheBackendAsItsOwnEventAndLeavesTheQueue() {
        val analytics = startSdk(backend.port())
        analytics.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", mapOf("plan" to "pro"))
        analytics.pushUserSignin("u1", null, null, "ada@new.example", null, null)
        analytics.pushUserUpdate("u1", "Augusta", null, null, null, null)
        analytics.pushEvent("cart_viewed", mapOf("items" to 2))
        analytics.pushDLREvent("push_notification_view", mapOf("scope" to "s1"))
        val names = listOf("user_signup", "user_signin", "user_update", "cart_viewed", "push_notification_view")
        waitFor("five events accepted") { names.all { backend.events(it).size == 1 } }
        analytics.pushUserSignOut("u1")
        // The sign-out is pushed only after the first five are accepted. The wait then also
        // requires an empty queue and the CUID key gone from shared preferences.
        waitFor("sign-out accepted, the queue empty and the profile cleared") {
            backend.events("user_signout").size == 1 && queuedRows().isEmpty() && !SharedPrefsHelper.contains("CUID")
        }

        // single() fails if two signups were accepted, so each check of this kind also proves that
        // no event was sent twice.
        val signup = backend.events("user_signup").single()
        // The expected event_type follows the call: USER for the user calls, BE for pushEvent and
        // DLR for pushDLREvent.
        assertEquals("USER", signup.getString("event_type"))
        assertEquals("u1", signup.getString("user_id"))
        val signupPayload = signup.getJSONObject("payload")
        assertEquals("Lovelace", signupPayload.getString("last_name"))
        assertEquals("pro", signupPayload.getJSONObject("custom_data").getString("plan"))
        assertTrue(signupPayload.getString("device_id").isNotEmpty())
        assertEquals("ada@new.example", backend.events("user_signin").single().getJSONObject("payload").getString("email"))
        assertEquals("Augusta", backend.events("user_update").single().getJSONObject("payload").getString("first_name"))
        val behavioural = backend.events("cart_viewed").single()
        assertEquals("BE", behavioural.getString("event_type"))
        assertEquals(2, behavioural.getJSONObject("payload").getInt("items"))
        val dlr = backend.events("push_notification_view").single()
        assertEquals("DLR", dlr.getString("event_type"))
        assertEquals("s1", dlr.getJSONObject("payload").getString("scope"))
        assertEquals("u1", backend.events("user_signout").single().getJSONObject("payload").getString("cuid"))
    }

    @Test
    fun aSignInRightAfterASignOutKeepsTheNewUser() {
        val analytics = startSdk(backend.port())
        analytics.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
        analytics.pushUserSignOut("u1")
        analytics.pushUserSignin("u2", "Grace", null, null, null, null)
        waitFor("sign-out and sign-in accepted") {
            backend.events("user_signout").size == 1 && backend.events("user_signin").size == 1 && queuedRows().isEmpty()
        }
        Thread.sleep(300)
        assertEquals("u2", SharedPrefsHelper.read("CUID", ""))
        assertEquals("Grace", SharedPrefsHelper.read("FIRST_NAME", ""))
        // The last name that u1's signup stored must be gone, and u2's null last name must not be
        // stored.
        assertFalse(SharedPrefsHelper.contains("LAST_NAME"))
    }

    @Test
    fun aStoppedBackendLeavesTheRowsQueuedForTheNextSend() {
        val port = backend.port()
        backend.stop()
        val analytics = startSdk(port)
        analytics.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
        // A non-empty requestId marks a row that has been taken into a send, so waiting for it
        // makes sure the failed attempt was made.
        waitFor("the signup row taken into a request") { queuedRows().any { it.requestId.isNotEmpty() } }
        Thread.sleep(300)
        assertEquals(listOf("user_signup"), queuedRows().map { it.eventName })

        backend = HydraBackend().start(port)
        // The next call starts a send that must carry the leftover signup as well: two accepted
        // events in all, with the signup accepted once.
        analytics.pushEvent("cart_viewed", null)
        waitFor("both events accepted") { backend.accepted.size == 2 && queuedRows().isEmpty() }
        assertEquals(1, backend.events("user_signup").size)
    }

    @Test
    fun aUserCallWithAnEmptyRequiredFieldStoresAndSendsNothing() {
        val analytics = startSdk(backend.port())
        analytics.pushUserSignup("u1", "Ada", "", "ada@example.com", "+100", null)
        // With the signup refused, the plain event that follows is expected to leave the queue
        // empty too.
        analytics.pushEvent("cart_viewed", null)
        assertFalse(SharedPrefsHelper.contains("CUID"))
        assertTrue(queuedRows().isEmpty())
        assertTrue(backend.accepted.isEmpty())
    }

    @Test
    fun credentialsAreStoredEncryptedAndARefusedTokenIsRenewed() {
        val analytics = startSdk(backend.port())
        analytics.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
        waitFor("signup accepted") { backend.events("user_signup").size == 1 }
        val stored = runBlocking { HydraAPI.coreState!!.databaseManager.getClientSecret("account-1") }
        val credentials = stored.toClientCredentialsResponse()!!
        // The converted values differ from the stored columns, so the row does not hold the
        // credentials as toClientCredentialsResponse returns them.
        assertNotEquals(credentials.clientId, stored.clientId)
        assertNotEquals(credentials.clientSecret, stored.clientSecret)

        // With its tokens cleared, the backend answers 401 invalid_token to the token the SDK
        // holds.
        backend.tokens.clear()
        analytics.pushEvent("cart_viewed", null)
        waitFor("event accepted under a new token") { backend.events("cart_viewed").size == 1 && queuedRows().isEmpty() }
        // Exactly one token was issued after the clear: the SDK fetched a new token once and the
        // event went out under it.
        assertEquals(1, backend.tokens.size)
    }

    @Test
    fun overHttpsTheEventsGoOnlyToTheServerWithThePinnedKey() {
        val store = File(Files.createTempDirectory("tls").toFile(), "server.p12")
        val password = "test-only"
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", password, "-alias", "server", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1").start().waitFor()
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        // One key store serves both as key material and as trust store, so the self-signed
        // certificate is trusted.
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password.toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers, null)
        // HttpsURLConnection clients in this JVM then use this context and accept the certificate,
        // which leaves the pin to decide.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        backend.stop()
        backend = HydraBackend().start(0, tls)
        // The pin is the Base64 text, without line breaks, of the SHA-256 digest of the
        // certificate's encoded public key.
        val pin = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(keyStore.getCertificate("server").publicKey.encoded), Base64.NO_WRAP)

        fun start(key: String) = HydraAPI.initialize(app(), HydraConfig.Builder(app(), "account-1")
            .baseURL("https://127.0.0.1:${backend.port()}/").sslPublicKey(key).build())
        val refused = start(pin.reversed())
        // Unlike startSdk, start does not empty the queue, so it is emptied here.
        runBlocking { HydraAPI.coreState!!.databaseManager.deleteAllUserEvents() }
        refused.pushUserSignup("u1", "Ada", "Lovelace", "ada@example.com", "+100", null)
        waitFor("the signup row taken into a request") { queuedRows().any { it.eventName == "user_signup" && it.requestId.isNotEmpty() } }
        Thread.sleep(300)
        assertTrue(backend.accepted.isEmpty())

        // Once re-initialized with the right pin, the next send delivers the queued signup and the
        // new event.
        start(pin).pushEvent("cart_viewed", null)
        waitFor("both events accepted") { backend.accepted.size == 2 && queuedRows().isEmpty() }
    }
}
