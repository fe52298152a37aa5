package unnamed

import com.google.gson.annotations.SerializedName

/**
 * How the WEB shell colours the status bar (see resolveTheme): mode THEME, PAGE_TOP (the page's
 * theme-color), CUSTOM or TRANSPARENT; backgroundType COLOR or IMAGE (an asset path).
 */
data class StatusBarShellConfig(
    @SerializedName("mode")
    val mode: String = "THEME",
    @SerializedName("customColor")
    val customColor: String? = null,
    @SerializedName("backgroundType")
    val backgroundType: String = "COLOR",
    @SerializedName("backgroundImage")
    val backgroundImage: String? = null,
    @SerializedName("backgroundAlpha")
    val backgroundAlpha: Float = 1f,
    /** Null lets the icon colour follow the bar's colour. */
    @SerializedName("darkIcons")
    val darkIcons: Boolean? = null,
)
