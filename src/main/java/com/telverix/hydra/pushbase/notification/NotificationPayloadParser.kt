/*
 * Converts a push data Bundle whose values are strings, several of them holding JSON text, into a
 * NotificationPayload. parsePayload reads the plain fields directly and hands the body, expanded
 * details, CTAs and custom data to helpers that parse JSON with org.json. Keys read with getString
 * are required, so a missing one throws a JSONException, and an unknown style or CTA type makes
 * valueOf throw an IllegalArgumentException. None of these exceptions are caught here. The
 * original Bundle is kept on the result as payload.
 */
package com.telverix.hydra.pushbase.notification

import android.os.Bundle

import com.telverix.hydra.pushbase.notification.model.CTA
import com.telverix.hydra.pushbase.notification.model.CTATYPE
import com.telverix.hydra.pushbase.notification.model.NotificationBody
import com.telverix.hydra.pushbase.notification.model.NotificationExpandedDetails
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.notification.model.STYLE

import org.json.JSONArray
import org.json.JSONObject

/**
 * This class parses the notification payload bundle and converts it to model class [NotificationPayload].
 */
class NotificationPayloadParser {

    /**
     * cuid, scope and senderSource default to the empty string. campaignId, variationId and
     * senderId stay null when their keys are absent.
     */
    fun parsePayload(payload: Bundle): NotificationPayload {
        return NotificationPayload(
            campaignId = payload.getString("campaignId"),
            cuid = payload.getString("cuid") ?: "",
            scope = payload.getString("scope") ?: "",
            variationId = payload.getString("variationId"),
            senderId = payload.getString("senderId"),
            senderSource = payload.getString("senderSource") ?: "",
            notificationBody = parseBody(payload),
            notificationExpandedDetails = parseExpandedDetails(payload),
            customData = parseCustomData(payload),
            payload = payload
        )
    }

    private fun parseBody(payload: Bundle): NotificationBody {
        // The body is required. Within it, message is mandatory through getString, while title and
        // image fall back to the empty string through optString; the builder then treats an empty
        // image as absent.
        val body = payload.getString("body")
        val bodyJSONObject = JSONObject(body)
        return NotificationBody(
            title = bodyJSONObject.optString("title"),
            message = bodyJSONObject.getString("message"),
            image = bodyJSONObject.optString("image"),
            cta = if (!bodyJSONObject.optString("cta")
                .isNullOrBlank()
            ) parseCTA(
                JSONObject(
                    bodyJSONObject.optString("cta")
                )
            ) else null
        )
    }

    private fun parseExpandedDetails(payload: Bundle): NotificationExpandedDetails? {
        var expandedDetails: NotificationExpandedDetails? = null
        // Only an absent key skips this block. Once the key is present, message and style are
        // required.
        val expandedDetailsPayload = payload.getString("expandableDetails")
        /* If Expanded Details are present in the notification payload */
        if (expandedDetailsPayload != null) {
            val expandedDetailsJSONObject = JSONObject(expandedDetailsPayload)
            expandedDetails = NotificationExpandedDetails(
                message = expandedDetailsJSONObject.getString("message"),
                image = expandedDetailsJSONObject.optString("image"),
                ctas = if (!expandedDetailsJSONObject.optString("ctas")
                    .isNullOrBlank()
            ) parseCTAList(
                    JSONArray(
                        expandedDetailsJSONObject.optString(
                            "ctas"
                        )
                    )
                ) else emptyList(),
                style = STYLE.valueOf(expandedDetailsJSONObject.getString("style"))
            )
        }
        return expandedDetails
    }

    /**
     * Generate list of Actions available in the current notification payload.
     *
     * @param ctaJSONArray - "CTA" as a json array.
     * @return - Returns list of actions, at most three.
     */
    private fun parseCTAList(ctaJSONArray: JSONArray): List<CTA> {
        val actions = mutableListOf<CTA>()
        // The list is capped at three actions. For example, five entries in the array keep only
        // the first three, in their original order.
        val minLength: Int = Math.min(ctaJSONArray.length(), 3)
        for (i in 0 until minLength) {
            val ctaJSONObject = ctaJSONArray.getJSONObject(i)
            actions.add(parseCTA(ctaJSONObject))
        }
        return actions
    }

    /**
     * Use to create action object using action param.
     *
     * @param ctaJSONObject - "CTA" as a json object.
     * @return - Returns instance of [CTA]
     */
    private fun parseCTA(ctaJSONObject: JSONObject): CTA {
        return CTA(
            actionText = ctaJSONObject.optString("actionText"),
            type = CTATYPE.valueOf(ctaJSONObject.optString("type")),
            action = ctaJSONObject.optString("action")
        )
    }

    /**
     * Use to create custom pay load
     *
     * @param notificationPayload - notification payload bundle.
     * @return - Returns map of custom key-value pairs
     */
    private fun parseCustomData(notificationPayload: Bundle): Map<String, String> {
        val customData: MutableMap<String, String> = mutableMapOf()
        // The custom key is required and must hold a JSON array of objects, each with key and
        // value. An empty array yields an empty map.
        val additionalDataJSONArray = JSONArray(notificationPayload.getString("custom"))
        val length = additionalDataJSONArray.length()
        for (i in 0 until length) {
            val additionalDataJSONObject = additionalDataJSONArray.getJSONObject(i)
            val key = additionalDataJSONObject.getString("key")
            val value = additionalDataJSONObject.getString("value")
            // If a key appears more than once, the later entry overwrites the earlier one.
            customData.put(key, value)
        }
        return customData
    }


}
