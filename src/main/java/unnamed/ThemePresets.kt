/*
 * Holds one prebuilt theme, kimiNoNawa, assembled from a Material 3 light color scheme, a dark
 * color scheme and a ThemeMetrics value. The same instance is reached three ways: through the
 * allThemes list, through default, and through getThemeFor for any ThemeType. Nothing is computed
 * at runtime; every color and metric is a literal.
 */
package unnamed

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 预制主题配置。
 * 目前只提供 Kimi No Nawa 主题。
 */
object ThemePresets {

    /**
     * Every argument is positional. Each of the 36 Colors binds to the lightColorScheme or
     * darkColorScheme parameter at the same position, so inserting, removing or reordering one
     * shifts the role of every color after it. The ThemeMetrics values likewise bind by position.
     */
    val kimiNoNawa = AppTheme(
        ThemeType.KIMI_NO_NAWA,
        lightColorScheme(
            Color(0xFF111113),
            Color(0xFFFFFFFF),
            Color(0xFFE8E8EB),
            Color(0xFF111113),
            Color(0xFFD5D5D8),
            Color(0xFF3E3E40),
            Color(0xFFFFFFFF),
            Color(0xFFEEEEF1),
            Color(0xFF1A1A1D),
            Color(0xFF6E6E71),
            Color(0xFFFFFFFF),
            Color(0xFFEFEFF2),
            Color(0xFF1A1A1D),
            Color(0xFFF7F7F9),
            Color(0xFF111113),
            Color(0xFFFFFFFF),
            Color(0xFF111113),
            Color(0xFFEEEEF1),
            Color(0xFF5A5A5F),
            Color(0xFF111113),
            Color(0xFF29292C),
            Color(0xFFF2F2F4),
            Color(0xFF8A1D1D),
            Color(0xFFFFFFFF),
            Color(0xFFF9E4E4),
            Color(0xFF3B0F0F),
            Color(0xFFBEBEC3),
            Color(0xFFDFDFE3),
            Color(0xFF000000),
            Color(0xFFFFFFFF),
            Color(0xFFF3F3F5),
            Color(0xFFEDEDF0),
            Color(0xFFE5E5E9),
            Color(0xFFF7F7F9),
            Color(0xFFFFFFFF),
            Color(0xFFEAEAEE)
        ),
        darkColorScheme(
            Color(0xFFF2F2F4),
            Color(0xFF111113),
            Color(0xFF2A2A2E),
            Color(0xFFE4E4E7),
            Color(0xFF5A5A5E),
            Color(0xFFBDBDC1),
            Color(0xFF111113),
            Color(0xFF242428),
            Color(0xFFDCDCE0),
            Color(0xFF8A8A8E),
            Color(0xFF111113),
            Color(0xFF232327),
            Color(0xFFD4D4D8),
            Color(0xFF0A0A0C),
            Color(0xFFEBEBEE),
            Color(0xFF121215),
            Color(0xFFEBEBEE),
            Color(0xFF1E1E22),
            Color(0xFFB2B2B7),
            Color(0xFFF2F2F4),
            Color(0xFFE6E6E9),
            Color(0xFF111113),
            Color(0xFFE7A3A3),
            Color(0xFF1A0808),
            Color(0xFF3B1515),
            Color(0xFFF4D4D4),
            Color(0xFF4A4A4F),
            Color(0xFF2C2C30),
            Color(0xFF000000),
            Color(0xFF2F2F33),
            Color(0xFF17171B),
            Color(0xFF1D1D21),
            Color(0xFF25252A),
            Color(0xFF131317),
            Color(0xFF08080A),
            Color(0xFF0A0A0C)
        ),
        ThemeMetrics(
            14.dp,
            10.dp,
            14.dp,
            20.dp,
            true,
            true
        )
    )

    /**
     * This list holds a single entry, and it is the same object that default and getThemeFor
     * return.
     */
    val allThemes: List<AppTheme> = listOf(kimiNoNawa)

    /** Get the default theme. */
    val default: AppTheme get() = kimiNoNawa

    /** Get theme corresponding to a ThemeType. */
    fun getThemeFor(type: ThemeType): AppTheme {
        // The type argument is not read, so every ThemeType maps to kimiNoNawa. Adding a theme to
        // allThemes does not change what this returns.
        return kimiNoNawa
    }
}
