/*
 * Holds immutable lyric display style settings; every field has a default except id and name.
 */
package unnamed

/**
 * Colors are stored as unparsed strings, and as a data class it compares every field for equality
 * and offers copy() for variants.
 */
data class LrcTheme(
    val id: String,
    val name: String,
    val fontFamily: String = "default",
    val fontSize: Float = 18f,
    val textColor: String = "#FFFFFF",
    val highlightColor: String = "#FFD700",
    val backgroundColor: String = "#80000000",
    val strokeColor: String? = null,
    val strokeWidth: Float = 0f,
    val shadowEnabled: Boolean = true,
    val animationType: EntranceEffect = EntranceEffect.FADE,
    val position: LyricPosition = LyricPosition.BOTTOM,
    val showTranslation: Boolean = true
)
