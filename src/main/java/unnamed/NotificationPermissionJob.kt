package unnamed

import android.Manifest
import android.app.Activity

/**
 * Asks for the notification permission.
 */
internal class NotificationPermissionJob(
    private val activity: Activity,
) {
    suspend fun run() {
        // A failed request is only logged.
        try {
            // Only POST_NOTIFICATIONS is requested, and no result is awaited here.
            activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                9001
            )
        } catch (e: Exception) {
            AppLogger.w("NativeBridge", "Notification-permission request failed", e)
        }
    }
}
