/*
 * Holds status bar styling and applies the window color and icon shade to an activity. apply
 * prepares the window on Android 10 and later, sets the status bar color, then wraps the decor
 * view and picks a bar-style controller by API level to switch between dark and light icons.
 */
package unnamed

import android.app.Activity
import android.os.Build

data class StatusBarAppearance(
    val bandColor: Int?,
    val imagePath: String?,
    val imageAlpha: Float,
    val darkIcons: Boolean,
    val windowColor: Int,
) {
    fun apply(activity: Activity) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29.prepareWindow(window)
        }
        @Suppress("DEPRECATION")
        window.statusBarColor = windowColor

        val decorView = window.decorView
        val viewHandle = ViewHandle(decorView)
        // The first matching branch wins: API 35 and up, then 30 and up, then 26 and up, otherwise
        // the controller for API 23.
        val controller =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> SystemBarStyleBridgeController35(window, viewHandle)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> SystemBarStyleBridgeController30(window, viewHandle)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> SystemBarStyleBridgeController26(window, viewHandle)
                else -> SystemBarStyleBridgeController23(window, viewHandle)
            }
        controller.setLightStatusBars(darkIcons)
    }
}
