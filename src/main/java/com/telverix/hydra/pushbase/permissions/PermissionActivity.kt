package com.telverix.hydra.pushbase.permissions

import android.Manifest
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.telverix.hydra.android.sdk.utils.Logger

/**
 * Activity used to request the push notification permission, since requesting permissions needs an activity context.
 *
 * Once the user responds, the result is passed to the registered listeners and the activity finishes.
 */
class PermissionActivity : AppCompatActivity() {
    /**
     * Registered at construction because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            Logger.v("permission is $isGranted")
            // Listeners hear the result before it is handled and before the activity finishes.
            PermissionHandler.notifyListeners(isGranted)
            if (isGranted) {
                PermissionHandler.handlePermission(true, applicationContext)
            } else {
                PermissionHandler.handlePermission(false, applicationContext)
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermission()
    }

    private fun requestNotificationPermission() {
        if (PermissionHandler.hasPushPermissions(applicationContext)) {
            Logger.v("Application has push notification permissions")
            // Already granted: closes without prompting, so listeners are not notified on this
            // path.
            finish()
        } else {
            Logger.v("Application is requesting for push notification permissions")
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
