/*
 * Client id and secret that performAuthorization posts to get a token.
 */
package com.telverix.hydra.android.sdk.network

data class ClientCredentialsResponse(val clientId: String, val clientSecret: String)
