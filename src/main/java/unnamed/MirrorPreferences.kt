/*
 * Stores the mirror mode and per-mirror base addresses in a private SharedPreferences file, and
 * decides whether downloads should use China mirrors. shouldUseChinaMirror reads the stored mode
 * and current language and locale, then hands them to isChinaMirror, which depends only on its
 * arguments and can be called directly.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object MirrorPreferences {

    private const val PREFS_NAME = "dependency_download"
    private const val KEY_MODE = "mirror_mode"
    private const val KEY_BASE_PREFIX = "mirror_base_"

    enum class MirrorMode {
        AUTO,
        CN,
        GLOBAL,
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getMirrorMode(context: Context): MirrorMode {
        val name = getPreferences(context).getString(KEY_MODE, null)
        // A missing key, or a stored name that matches no entry, falls back to AUTO.
        return MirrorMode.entries.firstOrNull { it.name == name } ?: MirrorMode.AUTO
    }

    fun shouldUseChinaMirror(context: Context): Boolean {
        val mode = getMirrorMode(context)
        val appLanguage = Strings.currentLanguage
        val defaultLocale = Locale.getDefault()
        return isChinaMirror(mode, appLanguage, defaultLocale)
    }

    fun isChinaMirror(
        mode: MirrorMode,
        appLanguage: AppLanguage,
        defaultLocale: Locale,
    ): Boolean {
        return when (mode) {
            MirrorMode.CN -> true
            MirrorMode.GLOBAL -> false
            // Any single test is enough: app language English with locale en_HK still gives true
            // through the country set.
            MirrorMode.AUTO -> {
                appLanguage == AppLanguage.CHINESE ||
                    defaultLocale.language == "zh" ||
                    defaultLocale.country in setOf("CN", "HK", "MO", "TW")
            }
        }
    }

    fun setMirrorMode(context: Context, mode: MirrorMode) {
        // apply() writes to disk in the background, but the next getMirrorMode in this process
        // already sees the new value.
        getPreferences(context).edit().putString(KEY_MODE, mode.name).apply()
    }

    /** The base address stored for [mirror] (a name such as "python-global"), or null for its default. */
    fun getMirrorBase(context: Context, mirror: String): String? =
        getPreferences(context).getString(KEY_BASE_PREFIX + mirror, null)

    fun setMirrorBase(context: Context, mirror: String, base: String) {
        getPreferences(context).edit().putString(KEY_BASE_PREFIX + mirror, base).apply()
    }
}
