/*
 * Relative API paths, each paired with a flag that is set for the OAuth and credentials paths.
 */
package com.telverix.hydra.android.sdk.network

enum class EndPoint(val endPoint: String,val encrypt: Boolean) {
    OAUTH("oauth/token", true),
    EVENTS("mapp/events",false),
    CLIENT_CREDENTIALS("oauth/authorize",true)
}
