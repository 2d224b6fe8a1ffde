/*
 * Room DAO for the user_events table. It reads a bounded batch, tags rows with a request id, and
 * deletes rows one at a time, by request id, or all at once.
 */
package com.telverix.hydra.android.sdk.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.telverix.hydra.android.sdk.database.entity.UserEvent

@Dao
interface UserEventDao {
    /**
     * The query has no ORDER BY, so SQLite decides which rows fill the limit; with 80 rows and
     * limit 50, any 50 may come back.
     */
    @Query("SELECT * FROM `user_events` LIMIT :limit")
    suspend fun getAllUserEvents(limit: Int): List<UserEvent>

    /**
     * Room's default ABORT strategy applies, so one key clash fails the whole list.
     */
    @Insert
    suspend fun insertAllUserEvent(userEvents: List<UserEvent>)

    @Insert
    suspend fun insertUserEvent(userEvent: UserEvent)

    @Query("UPDATE user_events SET request_id = :requestId WHERE event_id = :eventId")
    suspend fun updateUserEvent(requestId: String, eventId: String)

    @Delete
    suspend fun deleteUserEvent(userEvent: UserEvent)

    @Query("DELETE FROM `user_events`")
    suspend fun deleteAllUserEvents()

    @Query("DELETE FROM `user_events` WHERE event_id = :eventId")
    suspend fun deleteUserEventWithId(eventId: String)

    @Query("DELETE FROM `user_events` WHERE request_id = :requestId")
    suspend fun deleteUserEventWithRequestId(requestId: String)


    @Query("SELECT * FROM `user_events` WHERE request_id = :requestId")
    suspend fun getEvents(requestId: String): List<UserEvent>

}
