/*
 * Abstract contract for the SDK's network layer. It covers fetching client credentials,
 * authorizing with those credentials, sending event JSON either from a live queue or from the
 * database, and handling success and failure responses. It also supplies a delay frequency and an
 * authorization-required check.
 */
package com.telverix.hydra.android.sdk.network

import android.content.Context
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.interfaces.AuthCallback
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import java.io.IOException
import org.json.JSONObject

internal abstract  class BaseNetworkManager {
    abstract suspend fun fetchClientCredentials(callback: ResponseCallback)

    abstract suspend fun sendQueue(context: Context, requestJson: JSONObject, eventType: EventType): Boolean

    abstract suspend fun flushDbQueue(context: Context, requestJson: JSONObject, eventType: EventType): Boolean

    /**
     * Takes credentials of the ClientCredentialsResponse type that
     * ClientSecret.toClientCredentialsResponse builds, and reports through AuthCallback.
     */
    abstract suspend fun performAuthorization(
        authSuccessCallback: AuthCallback,
        credentials: ClientCredentialsResponse
    )

    abstract suspend fun handleSuccess(responseCode: Int, responseBody: String)

    /**
     * The annotation declares IOException in the bytecode signature so Java callers can catch it.
     */
    @Throws(IOException::class)
    abstract suspend fun handleFailure(responseCode: Int, errorMessage: String,response: String,
                                       requestId: String)

    abstract fun getDelayFrequency(): Long

    /**
     * Fetch authorization status
     */
    abstract fun isAuthorizationRequired(): Boolean
}
