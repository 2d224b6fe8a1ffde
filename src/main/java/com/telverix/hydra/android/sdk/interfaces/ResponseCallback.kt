package com.telverix.hydra.android.sdk.interfaces

import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse

/**
 * Receives the client credentials, or null when none could be had.
 */
fun interface ResponseCallback {
    fun onResponse(credentials: ClientCredentialsResponse?)
}
