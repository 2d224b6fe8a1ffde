package com.telverix.hydra.android.sdk.database.entity

/**
 * One stored event row; every field, including eventData and createdAt, is kept as a String.
 */
data class UserEvent(
    val eventId: String,
    val requestId: String,
    val cuid: String,
    val eventCategory: String,
    val eventName: String,
    val eventData: String,
    val createdAt: String
)
