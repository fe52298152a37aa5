package unnamed

import android.graphics.Color
import kotlin.math.roundToInt

/**
 * Null or malformed hex gives null instead of the IllegalArgumentException parseColor throws.
 */
private fun parseColorOrNull(hex: String?): Int? =
    hex?.let { runCatching { Color.parseColor(it) }.getOrNull() }

/**
 * Resolves the status bar appearance from the page, tab, custom and theme colors.
 */
@Suppress("LongParameterList")
fun resolveTheme(
    mode: String,
    customColor: String?,
    backgroundType: String,
    backgroundImage: String?,
    backgroundAlpha: Float,
    darkIcons: Boolean?,
    pageTop: String?,
    topTabColor: String?,
    themeColor: Int,
    pageBehindBar: Boolean,
    browserToolbarVisible: Boolean,
    classicWindow: Boolean
): StatusBarAppearance {
    // Classic windows never show an image, even for the IMAGE type.
    val image = if (backgroundType == "IMAGE" && !classicWindow) {
        backgroundImage
    } else null

    val alpha = backgroundAlpha.coerceIn(0f, 1f)
    val pageTopColor = parseColorOrNull(pageTop)
    val transparent = mode == "TRANSPARENT"

    // A visible browser toolbar ignores the page and tab colors
    val browserTopColor = if (browserToolbarVisible) null
        else parseColorOrNull(topTabColor)

    // Priority: a visible toolbar forces the theme color, then the tab color, then the page top,
    // then the theme color.
    val resolvedBase = if (browserToolbarVisible) {
        themeColor
    } else if (browserTopColor != null) {
        browserTopColor
    } else if (pageTopColor != null) {
        pageTopColor
    } else {
        themeColor
    }

    val customParsed = parseColorOrNull(customColor)

    // With a background image the page color is only used when the page draws behind the bar
    val baseColor: Int = when {
        image != null -> if (pageBehindBar) resolvedBase else themeColor
        transparent -> if (classicWindow) themeColor else resolvedBase
        else -> when (mode) {
            "PAGE_TOP" -> pageTopColor ?: customParsed ?: themeColor
            "CUSTOM" -> customParsed ?: themeColor
            else -> themeColor
        }
    }

    // Transparent and image bars keep the base color's own alpha and ignore backgroundAlpha.
    val effectiveAlpha = when {
        transparent -> 1f
        image != null -> 1f
        else -> alpha
    }

    // Alpha scales the existing channel: 0.5 on an opaque color gives 127.5, rounded to 128.
    val baseWithAlpha = ColorMath.withAlpha(
        baseColor,
        (effectiveAlpha * Color.alpha(baseColor)).roundToInt()
    )
    val effectiveBg = ColorMath.ensureContrast(baseWithAlpha, themeColor)
    // An explicit darkIcons wins; otherwise the icon color with more contrast is chosen, ties
    // going dark.
    val useDarkIcons = darkIcons ?: (ColorMath.contrast(Color.BLACK, effectiveBg)
        >= ColorMath.contrast(Color.WHITE, effectiveBg))

    // True when the top color applies: not on classic windows and not for a transparent bar over the page
    val topColorApplies = !classicWindow && !(transparent && pageBehindBar)

    return StatusBarAppearance(
        bandColor = if (topColorApplies && image == null) effectiveBg else null,
        imagePath = image,
        imageAlpha = alpha,
        darkIcons = useDarkIcons,
        windowColor = if (classicWindow) effectiveBg else 0
    )
}
