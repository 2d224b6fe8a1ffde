/*
 * Implements the storage contract by forwarding each call to the matching DAO of the Room database
 * it is given. It also adds queueEventToDB, which turns an in-memory Event into a stored UserEvent
 * row. The DAO wrappers add no logic of their own, so threading, conflicts and errors are handled
 * by Room.
 */
package com.telverix.hydra.android.sdk.database

import android.content.Context
import com.telverix.hydra.android.sdk.database.db.HydraRoomDB
import com.telverix.hydra.android.sdk.database.entity.ClientSecret
import com.telverix.hydra.android.sdk.database.entity.UserEvent
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventType

internal class DBManager(private val hydraRoomDB: HydraRoomDB): BaseDatabaseManager(), DBHelper {
    override suspend fun getAllUserEvents(limit: Int): List<UserEvent> {
        return hydraRoomDB.userEventDao().getAllUserEvents(limit)
    }

    override suspend fun insertAllUserEvent(userEvents: List<UserEvent>) {
        hydraRoomDB.userEventDao().insertAllUserEvent(userEvents)
    }

    override suspend fun insertUserEvent(userEvent: UserEvent) {
        hydraRoomDB.userEventDao().insertUserEvent(userEvent)
    }

    override suspend fun updateUserEvent(requestId: String, eventId: String) {
        hydraRoomDB.userEventDao().updateUserEvent(requestId, eventId)
    }

    override suspend fun deleteUserEvent(userEvent: UserEvent) {
        hydraRoomDB.userEventDao().deleteUserEvent(userEvent)
    }

    override suspend fun deleteAllUserEvents() {
        hydraRoomDB.userEventDao().deleteAllUserEvents()
    }

    override suspend fun deleteUserEventWithId(eventId: String) {
        hydraRoomDB.userEventDao().deleteUserEventWithId(eventId)
    }

    override suspend fun deleteUserEventWithRequestId(requestId: String) {
        hydraRoomDB.userEventDao().deleteUserEventWithRequestId(requestId)
    }

    override suspend fun getEvents(requestId: String): List<UserEvent> {
        return hydraRoomDB.userEventDao().getEvents(requestId)
    }

    override suspend fun getClientSecret(accountId: String): ClientSecret {
        return hydraRoomDB.clientSecretDao().getClientSecret(accountId)
    }

    override suspend fun insertClientSecret(clientSecret: ClientSecret) {
        hydraRoomDB.clientSecretDao().insertClientSecret(clientSecret)
    }

    override suspend fun deleteClientSecret() {
        hydraRoomDB.clientSecretDao().deleteClientSecret()
    }

    /**
     * Copies the client id, user id, event type, name and timestamp from the Event, and stores the
     * payload as its toString text.
     */
    override suspend fun queueEventToDB(context: Context, event: Event, eventType: EventType) {

        // Events of these six types are queued.
        when (eventType) {
            // The when has no else branch, so an event of any other type is dropped without notice
            // and nothing is written.
            EventType.EVENT_USER_SIGN_UP, EventType.EVENT_USER_SIGN_IN, EventType.EVENT_USER_UPDATE,
            EventType.EVENT_USER_OUT, EventType.EVENT_BEHAVIORAL, EventType.EVENT_DLR -> {
                // The row goes through insertUserEvent, so it gets the same plain @Insert conflict
                // handling as direct inserts.
                insertUserEvent(UserEvent(event.client_id, "", event.user_id, event.event_type, event.name, event.payload.toString(), event.timestamp))
            }

        }
    }
}
