/*
 * Asks for and checks the notification permission. A request adds its optional listener to a
 * shared list and starts PermissionActivity in a new task, which a non-Activity context needs.
 * notifyListeners gives one answer to every listener waiting at that moment and empties the list.
 */
package com.telverix.hydra.pushbase.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telverix.hydra.pushbase.HydraPushBaseManager

object PermissionHandler {
    private val listeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * The host's call: asks the user for the notification permission through PermissionActivity.
     */
    fun requestNotificationPermission(context: Context, listener: ((Boolean) -> Unit)? = null) {
        listener?.let { synchronized(listeners) { listeners.add(it) } }
        context.startActivity(Intent(context, PermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Both the runtime permission and the app's notification setting must allow posting.
     */
    fun isNotificationEnabled(context: Context): Boolean =
        hasPushPermissions(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Below Android 13 there is no runtime permission, so this returns true.
     */
    fun hasPushPermissions(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Each listener hears the answer to the request it came with.
     */
    fun notifyListeners(granted: Boolean) {
        // The list is copied and cleared under the lock, and the listeners run outside it, so a
        // listener that requests again waits for the next answer.
        val waiting = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        waiting.forEach { it(granted) }
    }

    fun handlePermission(granted: Boolean, context: Context) {
        HydraPushBaseManager.getTrackingManager(context).updatePermission(granted)
    }
}
