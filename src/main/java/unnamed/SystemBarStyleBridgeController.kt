package unnamed

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/** Sets the colour of the status bar's icons the way the device's API level does it. */
interface SystemBarStyleBridgeController {
    /** [light] asks for a light status bar, that is dark icons; false gives light icons. */
    fun setLightStatusBars(light: Boolean)
}

/** API 23 to 25: the decor view's SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. */
open class SystemBarStyleBridgeController23(
    protected val window: Window,
    protected val viewHandle: ViewHandle,
) : SystemBarStyleBridgeController {
    override fun setLightStatusBars(light: Boolean) {
        setLegacyFlag(viewHandle.view, light)
    }
}

/** API 26 to 29: the same flag; what API 26 adds (light navigation bars) is not used here. */
class SystemBarStyleBridgeController26(window: Window, viewHandle: ViewHandle) :
    SystemBarStyleBridgeController23(window, viewHandle)

/**
 * API 30 to 34: the window's WindowInsetsController appearance. The legacy flag on the decor view
 * is kept in step, since on these levels a stale flag can win over the appearance.
 */
open class SystemBarStyleBridgeController30(window: Window, viewHandle: ViewHandle) :
    SystemBarStyleBridgeController23(window, viewHandle) {
    override fun setLightStatusBars(light: Boolean) {
        super.setLightStatusBars(light)
        setAppearance(window, light)
    }
}

/** API 35 and later: only the WindowInsetsController appearance. */
class SystemBarStyleBridgeController35(window: Window, viewHandle: ViewHandle) :
    SystemBarStyleBridgeController30(window, viewHandle) {
    override fun setLightStatusBars(light: Boolean) {
        setAppearance(window, light)
    }
}

@Suppress("DEPRECATION")
private fun setLegacyFlag(view: View, light: Boolean) {
    val flags = view.systemUiVisibility
    view.systemUiVisibility = if (light) {
        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

private fun setAppearance(window: Window, light: Boolean) {
    val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
    window.insetsController?.setSystemBarsAppearance(if (light) mask else 0, mask)
}
