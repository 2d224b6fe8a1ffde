/*
 * Room queries on client_secret: one account's row by account_id, an insert that replaces a
 * conflicting row, and a delete of every row.
 */
package com.telverix.hydra.android.sdk.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telverix.hydra.android.sdk.database.entity.ClientSecret

@Dao
interface ClientSecretDao {
    @Query("SELECT * FROM `client_secret` WHERE account_id = :accountId")
    suspend fun getClientSecret(accountId: String): ClientSecret

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClientSecret(clientSecret: ClientSecret)

    @Query("DELETE FROM `client_secret`")
    suspend fun deleteClientSecret()
}
