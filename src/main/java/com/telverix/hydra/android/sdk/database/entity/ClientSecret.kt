/*
 * Room entity holding an account's client id and secret as encrypted strings, keyed by account id.
 * The extension function turns a stored row back into a ClientCredentialsResponse by decrypting
 * both columns with the key from XORCipher.getSecretKey().
 */
package com.telverix.hydra.android.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse
import com.telverix.hydra.android.sdk.utils.SecurityUtil
import com.telverix.hydra.android.sdk.utils.XORCipher

/**
 * The client credentials issued for an account, both stored encrypted with SecurityUtil.
 */
@Entity(tableName = "client_secret")
data class ClientSecret(
    @PrimaryKey @ColumnInfo(name = "account_id") val accountId: String,
    @ColumnInfo(name = "client_id") val clientId: String,
    @ColumnInfo(name = "client_secret") val clientSecret: String
)

//converts clientCredential information fetched from local storage and returns ClientCredentialsResponse
fun ClientSecret.toClientCredentialsResponse():ClientCredentialsResponse? {
    val secretKey = XORCipher.getSecretKey()
    with(SecurityUtil) {
        val clientId = clientId.decrypt(secretKey)
        val clientSecret = clientSecret.decrypt(secretKey)

        // Returns null unless both decrypted values are non-empty, so a row that fails to decrypt
        // yields null, not partial credentials.
        if (!clientId.isNullOrEmpty() && !clientSecret.isNullOrEmpty()){
            return ClientCredentialsResponse(clientId,clientSecret)
        }
    }
    return null
}
