/*
 * Defines the Room database for user events and client secrets at schema version 2, and hands out
 * one shared instance through getDatabase.
 */
package com.telverix.hydra.android.sdk.database.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.telverix.hydra.android.sdk.database.dao.ClientSecretDao
import com.telverix.hydra.android.sdk.database.dao.UserEventDao
import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.UserEvent

@Database(
    entities = [
        UserEvent::class,
        ClientSecret::class
    ],
    version = 2,
    exportSchema = false
)
internal abstract class HydraRoomDB: RoomDatabase() {

    abstract fun userEventDao(): UserEventDao
    abstract fun clientSecretDao(): ClientSecretDao

    companion object {
        /**
         * Being volatile lets a database published by one thread be seen by threads that read
         * outside the lock.
         */
        @Volatile
        private var instance: HydraRoomDB? = null

        /**
         * Builds "hydra_db" from the application context, so the cached instance never holds a
         * short-lived Activity context.
         */
        fun getDatabase(context: Context): HydraRoomDB {
            return instance ?: synchronized(this) {
                // Re-check under the lock so concurrent callers share one database
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    HydraRoomDB::class.java,
                    "hydra_db"
                ).build().also { db ->
                    instance = db
                }
            }
        }
    }
}
