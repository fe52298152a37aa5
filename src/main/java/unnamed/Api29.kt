package unnamed

import android.view.Window
import android.view.WindowManager

/** Window calls that need API 29. */
object Api29 {
    /**
     * Lets the window draw the status bar's background in the colour it is given: the translucent
     * flag is cleared and the system's contrast scrim behind the bar is turned off.
     */
    @Suppress("DEPRECATION")
    fun prepareWindow(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.isStatusBarContrastEnforced = false
    }
}
