/*
 * Defines suspend-only storage for queued user events and client secrets, so callers must run it
 * inside a coroutine. updateUserEvent tags an event with a request id. getEvents then reads that
 * group, and deleteUserEventWithRequestId removes it.
 */
package com.telverix.hydra.android.sdk.database

import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.UserEvent

interface DBHelper {
    suspend fun getAllUserEvents(limit: Int): List<UserEvent>
    suspend fun insertAllUserEvent(userEvents: List<UserEvent>)
    suspend fun insertUserEvent(userEvent: UserEvent)
    suspend fun updateUserEvent(requestId: String, eventId: String)
    suspend fun deleteUserEvent(userEvent: UserEvent)
    suspend fun deleteAllUserEvents()
    suspend fun deleteUserEventWithId(eventId: String)
    suspend fun deleteUserEventWithRequestId(requestId: String)
    suspend fun getEvents(requestId: String): List<UserEvent>
    suspend fun getClientSecret(accountId: String): ClientSecret
    suspend fun insertClientSecret(clientSecret: ClientSecret)
    suspend fun deleteClientSecret()
}
