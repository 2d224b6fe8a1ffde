/*
 * Contract for storing one event with its type; EventManager stores each event this way before
 * sending.
 */
package com.telverix.hydra.android.sdk.database

import android.content.Context
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventType

internal abstract class BaseDatabaseManager {
    abstract suspend fun queueEventToDB(context: Context, event: Event, eventType: EventType)
}
