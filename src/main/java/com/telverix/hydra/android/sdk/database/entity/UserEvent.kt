/*
 * Room entity for one recorded user event in the user_events table, keyed by event id and carrying
 * its request id.
 */
package com.telverix.hydra.android.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user_events")
data class UserEvent(
    @PrimaryKey @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "request_id") val requestId: String,
    val cuid: String,
    val eventCategory: String,
    val eventName: String,
    val eventData: String,
    val createdAt: String
)
