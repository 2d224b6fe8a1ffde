package com.telverix.hydra.android.sdk.interfaces

/**
 * Receives the access token that an authorization call obtained.
 */
fun interface AuthCallback {
    fun onAuthorized(accessToken: String)
}
