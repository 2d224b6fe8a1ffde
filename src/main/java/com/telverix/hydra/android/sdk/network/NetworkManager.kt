/*
 * Sends queued events to the backend and gets an access token only when one is needed.
 * flushDbQueue tags the queued rows with the request's id and hands them to sendQueue; a 2xx
 * answer deletes the rows by that id, and any other answer leaves them queued. While accessToken
 * is null, authorize takes the stored client credentials, or fetches and stores them, and trades
 * them for a token. A 401 drops the token, and a 401 from the OAuth call also deletes the stored
 * credentials.
 */
package com.telverix.hydra.android.sdk.network

import android.content.Context
import android.util.Base64
import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.callbacks.BaseCallbackManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.toClientCredentialsResponse
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.interfaces.AuthCallback
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SecurityUtil
import com.telverix.hydra.android.sdk.utils.XORCipher
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the backend at config.baseURL: client credentials for the account, an access token for
 * them, then the queued events. Without a baseURL nothing is sent and the events stay queued.
 */
internal class NetworkManager(
    context: Context,
    private val config: HydraConfig,
    private val dbManager: DBManager,
    callbackManager: BaseCallbackManager,
    deviceInfo: DeviceInfo
) : BaseNetworkManager() {
    /**
     * The token is kept only in memory, so a new process authorizes again.
     */
    @Volatile
    private var accessToken: String? = null

    override suspend fun fetchClientCredentials(callback: ResponseCallback) {
        storedCredentials()?.let { return callback.onResponse(it) }
        val request = JSONObject().put("account_id", config.accountId).put("package_name", config.packageName ?: "")
        val (code, body) = post(EndPoint.CLIENT_CREDENTIALS, request, null)
        // Any code but 200, including -1 for no answer, gives the callback null and stores
        // nothing.
        if (code != HttpURLConnection.HTTP_OK) {
            Logger.v("fetchClientCredentials() : refused with $code $body")
            return callback.onResponse(null)
        }
        val response = JSONObject(body)
        // Both values are stored XOR-encrypted under the account id, replacing a conflicting row,
        // then read back so the callback gets the stored form.
        val key = XORCipher.getSecretKey()
        with(SecurityUtil) {
            dbManager.insertClientSecret(ClientSecret(config.accountId,
                response.getString("client_id").encrypt(key), response.getString("client_secret").encrypt(key)))
        }
        callback.onResponse(storedCredentials())
    }

    // With no row Room hands back null (or throws): either way nothing is stored.
    private suspend fun storedCredentials(): ClientCredentialsResponse? = try {
        dbManager.getClientSecret(config.accountId).toClientCredentialsResponse()
    } catch (e: Exception) {
        null
    }

    /**
     * Only 200 and 401 change state; any other code leaves accessToken unset, so sendQueue skips
     * that round.
     */
    override suspend fun performAuthorization(authSuccessCallback: AuthCallback, credentials: ClientCredentialsResponse) {
        val request = JSONObject().put("client_id", credentials.clientId).put("client_secret", credentials.clientSecret)
        val (code, body) = post(EndPoint.OAUTH, request, null)
        if (code == HttpURLConnection.HTTP_OK) {
            authSuccessCallback.onAuthorized(JSONObject(body).getString("access_token"))
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The backend no longer knows these credentials, so new ones are fetched next time.
            dbManager.deleteClientSecret()
        }
    }

    /**
     * Puts every queued row into the request under its request id, then sends it.
     */
    override suspend fun flushDbQueue(context: Context, requestJson: JSONObject, eventType: EventType): Boolean {
        val rows = dbManager.getAllUserEvents(BATCH_SIZE)
        // With nothing queued no request is made, and the flush counts as done.
        if (rows.isEmpty()) return true
        val requestId = requestJson.getString("request_id")
        val events = JSONArray()
        rows.forEach {
            // Tagging each row with this request's id before sending lets handleSuccess delete
            // exactly these rows.
            dbManager.updateUserEvent(requestId, it.eventId)
            // Field names match Event's, and eventData is parsed back from its stored JSON text.
            events.put(JSONObject().put("client_id", it.eventId).put("user_id", it.cuid)
                .put("event_type", it.eventCategory).put("name", it.eventName)
                .put("timestamp", it.createdAt).put("payload", JSONObject(it.eventData)))
        }
        Logger.v("flushDbQueue() : sending ${rows.size} events after $eventType")
        // eventType does not pick the rows: every flush sends the queued rows whatever their type.
        return sendQueue(context, requestJson.put("events", events), eventType)
    }

    override suspend fun sendQueue(context: Context, requestJson: JSONObject, eventType: EventType): Boolean {
        // Without a baseURL nothing is sent, and the rows stay queued.
        if (config.baseURL.isNullOrEmpty()) return false
        // A second round runs only after the token or the credentials were refused.
        repeat(2) {
            if (isAuthorizationRequired()) authorize()
            // With no token this round is skipped, and the next round tries to authorize again.
            val token = accessToken ?: return@repeat
            val (code, body) = post(EndPoint.EVENTS, requestJson, token)
            if (code in 200..299) {
                handleSuccess(code, body)
                return true
            }
            handleFailure(code, "Events not accepted", body, requestJson.getString("request_id"))
            // Only a 401 leads to a second round, which authorizes afresh because handleFailure
            // cleared the token. For example, an expired token gives 401, then a new token is
            // fetched and the events are posted again; a second 401 ends in false.
            if (code != HttpURLConnection.HTTP_UNAUTHORIZED) return false
        }
        return false
    }

    private suspend fun authorize() {
        var credentials: ClientCredentialsResponse? = null
        // fetchClientCredentials calls back before it returns, so credentials is set by the next
        // line; if it is null, no token is requested.
        fetchClientCredentials { credentials = it }
        credentials?.let { performAuthorization({ token -> accessToken = token }, it) }
    }

    override suspend fun handleSuccess(responseCode: Int, responseBody: String) {
        // The response body must carry request_id; a body without it makes getString throw.
        dbManager.deleteUserEventWithRequestId(JSONObject(responseBody).getString("request_id"))
    }

    override suspend fun handleFailure(responseCode: Int, errorMessage: String, response: String, requestId: String) {
        // The rows stay queued and go out with the next request.
        Logger.v("handleFailure() : $errorMessage ($responseCode) for request $requestId $response")
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) accessToken = null
    }

    override fun getDelayFrequency(): Long = DELAY_FREQUENCY_MS

    override fun isAuthorizationRequired(): Boolean = accessToken == null

    /**
     * Returns the response code and body, or -1 when no answer came.
     */
    private fun post(endPoint: EndPoint, body: JSONObject, token: String?): Pair<Int, String> = try {
        // On an endpoint flagged encrypt, each top-level value is replaced in place by its
        // encrypted string, so the caller's JSONObject changes too.
        if (endPoint.encrypt) with(SecurityUtil) {
            val key = XORCipher.getSecretKey()
            body.keys().asSequence().toList().forEach { body.put(it, body.getString(it).encrypt(key)) }
        }
        // Trailing slashes are trimmed so that exactly one slash joins baseURL and the endpoint
        // path.
        val connection = URL(config.baseURL!!.trimEnd('/') + "/" + endPoint.endPoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.connect()
        // The pin is checked after the handshake and before the body is written, so a mismatched
        // server never receives it; plain HTTP skips the check.
        if (connection is HttpsURLConnection && config.isSslPinningEnabled && !isPinned(connection)) {
            connection.disconnect()
            -1 to "The server's key does not match sslPublicKey"
        } else {
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Codes of 400 and above come on the error stream, which may be null; a null stream
            // gives an empty body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        }
    } catch (e: IOException) {
        -1 to (e.message ?: "")
    }

    // sslPublicKey is the Base64 SHA-256 of the server certificate's public key.
    private fun isPinned(connection: HttpsURLConnection): Boolean {
        // Only the first certificate, the server's own, is hashed; without one the check fails.
        val key = connection.serverCertificates.firstOrNull()?.publicKey ?: return false
        // key.encoded is the DER form of the key, so the pin is its SHA-256 as Base64 without line
        // breaks.
        val pin = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key.encoded), Base64.NO_WRAP)
        return pin == config.sslPublicKey
    }

    companion object {
        private const val BATCH_SIZE = 100
        private const val TIMEOUT_MS = 10_000
        private const val DELAY_FREQUENCY_MS = 30_000L
    }
}
