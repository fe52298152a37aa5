package unnamed

import androidx.compose.ui.unit.dp

/**
 * 预制主题配置。
 * 目前只提供 Kimi No Nawa 主题。
 */
object ThemePresets {

    /**
     * Keep this above allThemes and default. Object properties initialize top to bottom, so code
     * that reads kimiNoNawa first would see null.
     */
    val kimiNoNawa = AppTheme(
        ThemeType.KIMI_NO_NAWA,
        vc0.f(
            u90.c(0xFF111113),
            u90.c(0xFFFFFFFF),
            u90.c(0xFFE8E8EB),
            u90.c(0xFF111113),
            u90.c(0xFFD5D5D8),
            u90.c(0xFF3E3E40),
            u90.c(0xFFFFFFFF),
            u90.c(0xFFEEEEF1),
            u90.c(0xFF1A1A1D),
            u90.c(0xFF6E6E71),
            u90.c(0xFFFFFFFF),
            u90.c(0xFFEFEFF2),
            u90.c(0xFF1A1A1D),
            u90.c(0xFFF7F7F9),
            u90.c(0xFF111113),
            u90.c(0xFFFFFFFF),
            u90.c(0xFF111113),
            u90.c(0xFFEEEEF1),
            u90.c(0xFF5A5A5F),
            u90.c(0xFF111113),
            u90.c(0xFF29292C),
            u90.c(0xFFF2F2F4),
            u90.c(0xFF8A1D1D),
            u90.c(0xFFFFFFFF),
            u90.c(0xFFF9E4E4),
            u90.c(0xFF3B0F0F),
            u90.c(0xFFBEBEC3),
            u90.c(0xFFDFDFE3),
            u90.c(0xFF000000),
            u90.c(0xFFFFFFFF),
            u90.c(0xFFF3F3F5),
            u90.c(0xFFEDEDF0),
            u90.c(0xFFE5E5E9),
            u90.c(0xFFF7F7F9),
            u90.c(0xFFFFFFFF),
            u90.c(0xFFEAEAEE)
        ),
        vc0.c(
            u90.c(0xFFF2F2F4),
            u90.c(0xFF111113),
            u90.c(0xFF2A2A2E),
            u90.c(0xFFE4E4E7),
            u90.c(0xFF5A5A5E),
            u90.c(0xFFBDBDC1),
            u90.c(0xFF111113),
            u90.c(0xFF242428),
            u90.c(0xFFDCDCE0),
            u90.c(0xFF8A8A8E),
            u90.c(0xFF111113),
            u90.c(0xFF232327),
            u90.c(0xFFD4D4D8),
            u90.c(0xFF0A0A0C),
            u90.c(0xFFEBEBEE),
            u90.c(0xFF121215),
            u90.c(0xFFEBEBEE),
            u90.c(0xFF1E1E22),
            u90.c(0xFFB2B2B7),
            u90.c(0xFFF2F2F4),
            u90.c(0xFFE6E6E9),
            u90.c(0xFF111113),
            u90.c(0xFFE7A3A3),
            u90.c(0xFF1A0808),
            u90.c(0xFF3B1515),
            u90.c(0xFFF4D4D4),
            u90.c(0xFF4A4A4F),
            u90.c(0xFF2C2C30),
            u90.c(0xFF000000),
            u90.c(0xFF2F2F33),
            u90.c(0xFF17171B),
            u90.c(0xFF1D1D21),
            u90.c(0xFF25252A),
            u90.c(0xFF131317),
            u90.c(0xFF08080A),
            u90.c(0xFF0A0A0C)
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
     * This holds only kimiNoNawa. Moving it above kimiNoNawa would put null into the list during
     * object initialization.
     */
    val allThemes: List<AppTheme> = listOf(kimiNoNawa)

    /** Get the default theme. */
    val default: AppTheme get() = kimiNoNawa

    /** Get theme corresponding to a ThemeType. */
    fun getThemeFor(type: ThemeType): AppTheme {
        // The type argument is never read. Every ThemeType returns kimiNoNawa, the sole preset in
        // allThemes.
        return kimiNoNawa
    }
}
