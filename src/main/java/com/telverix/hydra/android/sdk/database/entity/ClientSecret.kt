package com.telverix.hydra.android.sdk.database.entity

import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse
import com.telverix.hydra.android.sdk.utils.XORCipher
import unnamed.SecurityUtil

//converts clientCredential information fetched from local storage and returns ClientCredentialsResponse
fun ClientSecret.toClientCredentialsResponse():ClientCredentialsResponse? {
    // One secret key is fetched once and used to decrypt both stored fields.
    val secretKey = XORCipher.getSecretKey()
    with(SecurityUtil) {
        val clientId = clientId.decrypt(secretKey)
        val clientSecret = clientSecret.decrypt(secretKey)

        // Both decrypted values must be non-empty; otherwise null is returned and callers see the
        // stored credentials as absent.
        if (!clientId.isNullOrEmpty() && !clientSecret.isNullOrEmpty()){
            return ClientCredentialsResponse(clientId!!,clientSecret!!)
        }
    }
    return null
}
