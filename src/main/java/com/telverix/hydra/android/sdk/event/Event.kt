package com.telverix.hydra.android.sdk.event

import org.json.JSONObject

/**
 * One analytics event as AnalyticsManager builds it; client_id is the event's own id.
 */
class Event(
    val user_id: String,
    val event_type: String,
    val name: String,
    val client_id: String,
    val timestamp: String,
    val payload: JSONObject
)
