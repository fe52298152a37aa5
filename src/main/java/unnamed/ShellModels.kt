package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.MediaPlayer
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.unit.Dp
import com.google.gson.annotations.SerializedName

/** A plugin that a [PluginPayload] carries. */
data class Plugin(val id: String, val name: String)

/** The settings an APK export is made with. */
data class ExportConfig(val appName: String, val packageName: String)

/** One named check of an [IntegrityResult]. */
data class IntegrityCheck(val name: String, val passed: Boolean)

/** A PHP extension that the WordPress shell loads. */
data class PhpExtension(
    @field:SerializedName("name") val name: String = "",
    @field:SerializedName("enabled") val enabled: Boolean = true,
)

/** Where lyrics stand on the screen. */
enum class LyricPosition {
    TOP,
    CENTER,
    BOTTOM,
}

/** A gallery category: the items whose categoryId is its id. */
data class GalleryCategory(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("sortKey") val sortKey: String? = null,
)

object ContextFlags {
    /** Whether the app runs as a debuggable build. */
    fun read(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

/** Takes over a player when its screen stops (see PlaybackLifecycleEffect). */
fun interface PlaybackController {
    fun onPlayerStopped(player: MediaPlayer)
}

enum class ThemeType {
    KIMI_NO_NAWA,
}

data class ThemeMetrics(
    val cornerRadius: Dp,
    val smallCornerRadius: Dp,
    val cardRadius: Dp,
    val sheetRadius: Dp,
    val flatSurfaces: Boolean,
    val showDividers: Boolean,
)

/** A preset theme: its light and dark colour schemes and its shape metrics. */
data class AppTheme(
    val type: ThemeType,
    val lightColors: ColorScheme,
    val darkColors: ColorScheme,
    val metrics: ThemeMetrics,
)
