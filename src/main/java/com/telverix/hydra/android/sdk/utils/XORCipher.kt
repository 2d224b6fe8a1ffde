package com.telverix.hydra.android.sdk.utils

/**
 * The key that SecurityUtil XORs the stored credentials and the OAuth calls with; the backend
 * holds the same key.
 */
object XORCipher {
    private const val SECRET_KEY = "hydra-sdk-credentials-key"

    fun getSecretKey(): String = SECRET_KEY
}
