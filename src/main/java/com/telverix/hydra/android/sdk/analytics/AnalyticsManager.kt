/*
 * Turns app-side user lifecycle calls and named events into Event records and hands them to
 * EventManager for queuing. Each public method checks its input on the caller's thread, updates
 * the user profile in SharedPrefsHelper, and then starts an IO coroutine. That coroutine builds a
 * JSON payload, stamps it with a random UUID client id and the current instant, and calls
 * queueEvent with a matching EventType. Sign-up, sign-in and update store CUID, which pushEvent
 * and pushDLREvent require to be present and pushUserUpdateAuto requires to be non-blank. Sign-out
 * clears the store but keeps the push token and permission. Payloads also read push token, push
 * permission and promotional and transactional opt-in flags from the same store.
 */
package com.telverix.hydra.android.sdk.analytics

import android.content.Context
import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.callbacks.BaseCallbackManager
import com.telverix.hydra.android.sdk.event.Event
import com.telverix.hydra.android.sdk.event.EventManager
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper
import com.telverix.hydra.android.sdk.utils.Util
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.json.JSONObject

/**
 * Every push method passes context and eventManager into its queueEvent call, and deviceInfo
 * supplies the device id and advertising id added to sign-up, sign-in and sign-out payloads.
 */
class AnalyticsManager internal constructor(
    internal val context: Context,
    private val config: HydraConfig,
    private val baseCallbackManager: BaseCallbackManager,
    internal val eventManager: EventManager,
    internal val deviceInfo: DeviceInfo
) : BaseAnalyticsManager() {


    /**
     * All five profile strings are required, and if any one is empty the call only logs at info
     * level, so nothing is stored or queued. The check uses isEmpty, so a value of a single space
     * passes and is stored as given.
     */
    override fun pushUserSignup(
        cuid: String,
        firstName: String,
        lastName: String,
        email: String,
        phone: String,
        customData: Map<String, Any>?
    ) {

        if (cuid.isEmpty() ||
            firstName.isEmpty() ||
            lastName.isEmpty() ||
            email.isEmpty() ||
            phone.isEmpty()
        ) {
            Logger.i("User Signup failed as one of the required parameter is empty")
            return
        }

        // Profile values are written before the coroutine starts, so a pushEvent issued right
        // after sign-up already finds CUID in the store, even while the sign-up event is still
        // being built.
        SharedPrefsHelper.write("CUID", cuid)
        SharedPrefsHelper.write("FIRST_NAME", firstName)
        SharedPrefsHelper.write("LAST_NAME", lastName)
        SharedPrefsHelper.write("EMAIL", email)
        SharedPrefsHelper.write("PHONE", phone)


        // Each call creates its own scope on the IO dispatcher and the method returns at once. The
        // event is queued later, so several calls in a row are not guaranteed to reach queueEvent
        // in call order.
        CoroutineScope(Dispatchers.IO).launch {
            // The timestamp is the current kotlinx-datetime Instant in its ISO-8601 string form,
            // and the client id is a fresh random UUID, so two identical calls still yield two
            // distinct events.
            val timestamp = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()

            val eventPayload = JSONObject().apply {

                put("cuid", cuid)
                put("first_name", firstName)
                put("last_name", lastName)
                put("email", email)
                put("phone", phone)
                // Device fields appear only when DeviceInfo has cached info. A missing advertising
                // id is sent as an empty string rather than dropped, so device_id and
                // advertising_id always appear together.
                deviceInfo.getDeviceCachedInfo()?.let {
                    val advId = deviceInfo.getAdvertisementId()
                    put("device_id", it.deviceId)
                    put("advertising_id", if (advId.isNullOrEmpty()) "" else advId)
                }
                // The push token is sent as interface_id only when it is non-blank. push_opted is
                // always present and falls back to false when no permission has been stored.
                val pushToken = SharedPrefsHelper.read("PUSH_TOKEN", "")
                if (pushToken.isNotBlank()) {
                    put("interface_id", pushToken)
                }
                put(
                    "push_opted",
                    SharedPrefsHelper.read(
                        "PUSH_PERMISSION_GRANTED",
                        false
                    )
                )

                val promOpt =
                    SharedPrefsHelper.read("PROM_PUSH_OPTED", "")
                val transOpt =
                    SharedPrefsHelper.read("TRANS_PUSH_OPTED", "")

                // Preferences are attached only when both flags are stored; if just one is set,
                // user_preferences is left out. Each string goes through toBooleanStrict, which
                // accepts only the exact values true and false.
                if (promOpt.isNotBlank() && transOpt.isNotBlank()) {
                    val userPrefs = JSONObject().apply {
                        put("prom_push_opted", promOpt.toBooleanStrict())
                        put("trans_push_opted", transOpt.toBooleanStrict())
                    }
                    put("user_preferences", userPrefs)
                }
                // Add custom data if provided
                if (!customData.isNullOrEmpty()) {
                    val customDataJson = try {
                        JSONObject(customData)
                    } catch (e: Exception) {
                        // If conversion fails, create empty object
                        JSONObject()
                    }
                    put("custom_data", customDataJson)
                }
            }

            val event = Event(
                user_id = cuid,
                event_type = "USER",
                name = "user_signup",
                client_id = eventId,
                timestamp = timestamp,
                payload = eventPayload
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_SIGN_UP)
        }
    }

    /**
     * Unlike sign-up, only cuid is mandatory. Each null profile field is skipped both in the store
     * and in the payload, so earlier stored values survive. A non-null empty string is still
     * written and sent, so email = "" overwrites a stored EMAIL with "".
     */
    override fun pushUserSignin(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        customData: Map<String, Any>?
    ) {
        // This check uses isEmpty, so a cuid of " " passes here but would be refused by
        // pushUserUpdate, which uses isBlank.
        if (cuid.isEmpty()) {
            Logger.i("User Sign failed as cuid is empty")
            return
        }

        SharedPrefsHelper.write("CUID", cuid)
        firstName?.let { SharedPrefsHelper.write("FIRST_NAME", it) }
        lastName?.let { SharedPrefsHelper.write("LAST_NAME", it) }
        email?.let { SharedPrefsHelper.write("EMAIL", it) }
        phone?.let { SharedPrefsHelper.write("PHONE", it) }

        // Builds the same payload shape as sign-up, minus any field passed as null, and queues it
        // under EVENT_USER_SIGN_IN.
        CoroutineScope(Dispatchers.IO).launch {
            val timestamp = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()

            val eventPayload = JSONObject().apply {

                put("cuid", cuid)
                firstName?.let { put("first_name", it) }
                lastName?.let { put("last_name", it) }
                email?.let { put("email", it) }
                phone?.let { put("phone", it) }
                deviceInfo.getDeviceCachedInfo()?.let {
                    val advId = deviceInfo.getAdvertisementId()
                    put("device_id", it.deviceId)
                    put("advertising_id", if (advId.isNullOrEmpty()) "" else advId)
                }
                val pushToken = SharedPrefsHelper.read("PUSH_TOKEN", "")
                if (pushToken.isNotBlank()) {
                    put("interface_id", pushToken)
                }
                put(
                    "push_opted",
                    SharedPrefsHelper.read(
                        "PUSH_PERMISSION_GRANTED",
                        false
                    )
                )

                val promOpt =
                    SharedPrefsHelper.read("PROM_PUSH_OPTED", "")
                val transOpt =
                    SharedPrefsHelper.read("TRANS_PUSH_OPTED", "")

                if (promOpt.isNotBlank() && transOpt.isNotBlank()) {
                    val userPrefs = JSONObject().apply {
                        put("prom_push_opted", promOpt.toBooleanStrict())
                        put("trans_push_opted", transOpt.toBooleanStrict())
                    }
                    put("user_preferences", userPrefs)
                }
                // Add custom data if provided
                if (!customData.isNullOrEmpty()) {
                    val customDataJson = try {
                        JSONObject(customData)
                    } catch (e: Exception) {
                        // If conversion fails, create empty object
                        JSONObject()
                    }
                    put("custom_data", customDataJson)
                }
            }

            val event = Event(
                user_id = cuid,
                event_type = "USER",
                name = "user_signin",
                client_id = eventId,
                timestamp = timestamp,
                payload = eventPayload
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_SIGN_IN)
        }
    }

    /**
     * Takes the same inputs and makes the same store updates as sign-in. Its payload, though,
     * carries only profile fields, preferences and custom data, with no device ids, push token or
     * push_opted.
     */
    override fun pushUserUpdate(
        cuid: String,
        firstName: String?,
        lastName: String?,
        email: String?,
        phone: String?,
        customData: Map<String, Any>?
    ) {
        if (cuid.isBlank()) {
            Logger.i("User update failed as cuid is empty")
            return
        }

        SharedPrefsHelper.write("CUID", cuid)
        firstName?.let { SharedPrefsHelper.write("FIRST_NAME", it) }
        lastName?.let { SharedPrefsHelper.write("LAST_NAME", it) }
        email?.let { SharedPrefsHelper.write("EMAIL", it) }
        phone?.let { SharedPrefsHelper.write("PHONE", it) }


        CoroutineScope(Dispatchers.IO).launch {
            val timestamp = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()

            val eventPayload = JSONObject().apply {
                put("cuid", cuid)
                firstName?.let { put("first_name", it) }
                lastName?.let { put("last_name", it) }
                email?.let { put("email", it) }
                phone?.let { put("phone", it) }
                val promOpt =
                    SharedPrefsHelper.read("PROM_PUSH_OPTED", "")
                val transOpt =
                    SharedPrefsHelper.read("TRANS_PUSH_OPTED", "")

                if (promOpt.isNotBlank() && transOpt.isNotBlank()) {
                    val userPrefs = JSONObject().apply {
                        put("prom_push_opted", promOpt.toBooleanStrict())
                        put("trans_push_opted", transOpt.toBooleanStrict())
                    }
                    put("user_preferences", userPrefs)
                }
                // Add custom data if provided
                if (!customData.isNullOrEmpty()) {
                    val customDataJson = try {
                        JSONObject(customData)
                    } catch (e: Exception) {
                        // If conversion fails, create empty object
                        JSONObject()
                    }
                    put("custom_data", customDataJson)
                }

            }

            val event = Event(
                user_id = cuid,
                event_type = "USER",
                name = "user_update",
                client_id = eventId,
                timestamp = timestamp,
                payload = eventPayload
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_UPDATE)
        }
    }

    /**
     * Sends a user_update for the stored user that carries fcmToken and fcmOpted instead of
     * profile fields. The cuid comes from the store, so the call does nothing before a sign-up or
     * sign-in has written CUID, or after sign-out has cleared it.
     */
    override fun pushUserUpdateAuto(fcmToken: String?, fcmOpted: Boolean?) {
        val userId = SharedPrefsHelper.read("CUID", "")
        if (userId.isBlank()) {
            Logger.i("User update failed as cuid is empty")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val timestamp = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()
            val eventPayload = JSONObject().apply {
                // Always include cuid
                put("cuid", userId)

                // Add other fields only if they're not null
                fcmToken?.let { put("interface_id", it) }
                // fcmOpted = false is still a value and is sent as push_opted false.
                // auto_generated sets this payload apart from pushUserUpdate, which uses the same
                // event name and EventType.
                fcmOpted?.let { put("push_opted", it) }
                put("auto_generated", true)

                val promOpt =
                    SharedPrefsHelper.read("PROM_PUSH_OPTED", "")
                val transOpt =
                    SharedPrefsHelper.read("TRANS_PUSH_OPTED", "")

                if (promOpt.isNotBlank() && transOpt.isNotBlank()) {
                    val userPrefs = JSONObject().apply {
                        put("prom_push_opted", promOpt.toBooleanStrict())
                        put("trans_push_opted", transOpt.toBooleanStrict())
                    }
                    put("user_preferences", userPrefs)
                }
            }

            val event = Event(
                user_id = userId,
                event_type = "USER",
                name = "user_update",
                client_id = eventId,
                timestamp = timestamp,
                payload = eventPayload
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_UPDATE)
        }
    }

    /**
     * Queues a named DLR event with the caller's attributes as its payload. The sign-in gate is
     * SharedPrefsHelper.contains rather than a blank check, so a stored CUID of any value lets the
     * event through.
     */
    override fun pushDLREvent(eventName: String, attributes: Map<String, Any>?) {

        // CUID is read here only so the verbose log can show it. The event itself reads CUID again
        // inside sendDlrEvent.
        val userId = SharedPrefsHelper.read("CUID", "")

        Logger.v(" pushDLREvent() : for event $eventName with attributes $attributes with cuid $userId ")
        if (!SharedPrefsHelper.contains("CUID")) {
            Logger.i("User is not sign in")
            return
        }
        if (eventName.isEmpty()) {
            Logger.i("Event name should not be empty")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            sendDlrEvent(attributes, eventName)
        }
    }

    /**
     * Runs inside the coroutine, so user_id and timestamp reflect the moment it runs, not the
     * moment pushDLREvent was called. A null attributes map becomes an empty JSON object.
     */
    private suspend fun sendDlrEvent(attributes: Map<String, Any>?, eventName: String) {
        val event = Event(
            user_id = SharedPrefsHelper.read("CUID", ""),
            event_type = "DLR",
            name = eventName,
            client_id = UUID.randomUUID().toString(),
            timestamp = Clock.System.now().toString(),
            payload = if (attributes != null) JSONObject(attributes) else JSONObject()
        )
        eventManager.queueEvent(context, event, EventType.EVENT_DLR)
    }

    /**
     * Only a non-empty cuid is required. It is not compared with the stored CUID, and the event is
     * sent under the value passed in.
     */
    override fun pushUserSignOut(cuid: String) {
        if (cuid.isEmpty()) {
            Logger.i("User Sign out failed as cuid is empty")
            return
        }
        // Keep the push token and permission across the prefs reset
        Util.cachePushInfo()
        // Prefs are cleared here on the caller's thread, so a sign-in that follows keeps its
        // data; PUSH_TOKEN and PUSH_PERMISSION_GRANTED are restored before the payload reads them.
        SharedPrefsHelper.removeAll()
        // The two values come back from Util's cache under the keys push_token and
        // push_permission. They are cast to String and Boolean to match how the payload code reads
        // them, with defaults "" and false.
        val cachedData = Util.getCachedData()
        SharedPrefsHelper.write("PUSH_TOKEN", cachedData["push_token"] as String)
        SharedPrefsHelper.write("PUSH_PERMISSION_GRANTED", cachedData["push_permission"] as Boolean)
        CoroutineScope(Dispatchers.IO).launch {
            val timestamp = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()

            // No profile fields or user_preferences are added, since the store was just cleared.
            // The payload identifies the user only by the cuid argument plus device and push data.
            val eventPayload = JSONObject().apply {
                put("cuid", cuid)

                deviceInfo.getDeviceCachedInfo()?.let {
                    val advId = deviceInfo.getAdvertisementId()
                    put("device_id", it.deviceId)
                    put("advertising_id", if (advId.isNullOrEmpty()) "" else advId)
                }
                val pushToken = SharedPrefsHelper.read("PUSH_TOKEN", "")
                if (pushToken.isNotBlank()) {
                    put("interface_id", pushToken)
                }
                put(
                    "push_opted",
                    SharedPrefsHelper.read(
                        "PUSH_PERMISSION_GRANTED",
                        false
                    )
                )
            }

            val event = Event(
                user_id = cuid,
                event_type = "USER",
                name = "user_signout",
                client_id = eventId,
                timestamp = timestamp,
                payload = eventPayload
            )
            eventManager.queueEvent(context, event, EventType.EVENT_USER_OUT)
        }

    }

    /**
     * Queues a behavioral event of type BE named by the caller, behind the same gate as
     * pushDLREvent: a stored CUID and a non-empty name. The attributes map is the whole payload
     * and is not merged with profile or device fields.
     */
    override fun pushEvent(eventName: String, attributes: Map<String, Any>?) {
        if (!SharedPrefsHelper.contains("CUID")) {
            Logger.i("User is not sign in")
            return
        }
        if (eventName.isEmpty()) {
            Logger.i("Event name should not be empty")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val timestamp = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()
            // CUID is read when the coroutine runs. If sign-out cleared the store in between, the
            // read falls back to "" and the event carries an empty user_id.
            val cuid = SharedPrefsHelper.read("CUID", "")
            val eventPayload = if (attributes != null) {
                JSONObject(attributes)
            } else {
                JSONObject()
            }

            val event = Event(
                user_id = cuid,
                event_type = "BE",
                name = eventName,
                client_id = eventId,
                timestamp = timestamp,
                payload = eventPayload
            )
            eventManager.queueEvent(context, event, EventType.EVENT_BEHAVIORAL)
        }
    }


}
