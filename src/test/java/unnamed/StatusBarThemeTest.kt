/*
 * Checks resolveTheme, which picks the status-bar band colour, image, alpha and icon shade from a
 * mode and its colours. Also checks StatusBarAppearance.apply, which writes these to the window.
 * The theme colour is white throughout.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusBarThemeTest {
    private val theme = Color.WHITE

    private fun resolve(
        mode: String,
        custom: String? = null,
        type: String = "COLOR",
        alpha: Float = 1f,
        dark: Boolean? = null,
        page: String? = null,
        behind: Boolean = false,
    ) = resolveTheme(mode, custom, type, "bar.png", alpha, dark, page, null, theme, behind, false, false)

    @Test
    fun eachModeGivesTheBandColourAndTheIconsThatContrastWithIt() {
        assertEquals(StatusBarAppearance(theme, null, 1f, true, 0), resolve("THEME"))
        val page = 0xFF102030.toInt()
        // PAGE_TOP prefers the page colour over the custom one. It uses the custom colour when no
        // page colour is given, and the theme when the custom text does not parse. The dark page
        // colour gets light icons.
        assertEquals(StatusBarAppearance(page, null, 1f, false, 0), resolve("PAGE_TOP", "#00FF00", page = "#102030"))
        assertEquals(0xFF00FF00.toInt(), resolve("PAGE_TOP", "#00FF00").bandColor)
        assertEquals(theme, resolve("PAGE_TOP", "bad").bandColor)
        assertEquals(0xFF00FF00.toInt(), resolve("CUSTOM", "#00FF00").bandColor)
        // A transparent bar over the page draws no band; the icons follow the page's colour.
        assertEquals(StatusBarAppearance(null, null, 1f, false, 0), resolve("TRANSPARENT", page = "#102030", behind = true))
        // Without drawing behind the bar, TRANSPARENT still paints the page colour as a band.
        assertEquals(page, resolve("TRANSPARENT", page = "#102030").bandColor)
        // An image takes the band's place and carries its alpha.
        assertEquals(StatusBarAppearance(null, "bar.png", 0.4f, true, 0), resolve("CUSTOM", "#000000", "IMAGE", 0.4f))
    }

    @Test
    fun alphaBlendsOntoTheThemeAndExplicitIconsWin() {
        // Half-transparent black over white shows mid grey, where dark icons contrast more.
        val half = resolve("CUSTOM", "#000000", alpha = 0.5f)
        // Black at alpha 0.5 over white gives 255 × 0.5 = 127.5 per channel, which is kept as 127.
        assertEquals(0xFF7F7F7F.toInt(), half.bandColor)
        assertEquals(true, half.darkIcons)
        // Alpha above 1 is clamped to 1, and an explicit dark flag overrides the contrast choice
        // in either direction.
        assertEquals(1f, resolve("THEME", alpha = 3f).imageAlpha)
        assertEquals(false, resolve("THEME", dark = false).darkIcons)
        assertEquals(true, resolve("CUSTOM", "#000000", dark = true).darkIcons)
        // (1 + 0.05) / (0 + 0.05) = 21 for the luminances of white and black.
        assertEquals(21.0, ColorMath.contrast(Color.BLACK, Color.WHITE), 1e-9)
    }

    @Test
    fun applySetsTheWindowColourAndTheIconColour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val window = activity.window
        // The window takes the last constructor argument, not the red band. False icons clear the
        // light-status-bar flag.
        StatusBarAppearance(Color.RED, null, 1f, false, 0xFF112233.toInt()).apply(activity)
        @Suppress("DEPRECATION")
        assertEquals(0xFF112233.toInt(), window.statusBarColor)
        assertEquals(0, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
        StatusBarAppearance(null, null, 1f, true, 0).apply(activity)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
        StatusBarAppearance(null, null, 1f, false, 0).apply(activity)
        assertEquals(0, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
    }
}
