package unnamed

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** What the start reads of assets/app_config.json; absent keys keep these defaults. */
data class ShellConfig(
    @SerializedName("appType") val appType: String = "",
    @SerializedName("galleryConfig") val galleryConfig: GalleryConfig = GalleryConfig(),
    /** PYTHON: the assets folder holding the bundled project (its requirements.txt). */
    @SerializedName("pythonProject") val pythonProject: String = "python",
    /** PYTHON: AUTO, CN or GLOBAL, stored as the mirror mode; empty keeps the stored one. */
    @SerializedName("mirrorMode") val mirrorMode: String = "",
    /** PYTHON: base addresses stored for mirrors by name (python-cn, python-global, musl-cn, musl-global). */
    @SerializedName("mirrorBases") val mirrorBases: Map<String, String> = emptyMap(),
    /** WEB: the page the WebView loads. */
    @SerializedName("url") val url: String = "",
    /** WEB: keeps media playing in the background when present. */
    @SerializedName("backgroundRunConfig") val backgroundRunConfig: BackgroundRunShellConfig? = null,
    /** WEB: how the status bar is coloured. */
    @SerializedName("statusBarConfig") val statusBarConfig: StatusBarShellConfig = StatusBarShellConfig(),
    /** WEB: the floating bubble over the page. */
    @SerializedName("bubbleConfig") val bubbleConfig: BubbleShellConfig = BubbleShellConfig(),
)

/** The launcher activity: opens the shell that the bundled app_config.json names. */
class ShellActivity : ComponentActivity() {
    lateinit var config: ShellConfig
        private set
    var webShell: WebShell? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = assets.open("app_config.json").bufferedReader().use { Gson().fromJson(it, ShellConfig::class.java) }
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val theme = ThemePresets.default
        if (config.appType == "WEB") webShell = WebShell(this, config.url, backgroundRun = config.backgroundRunConfig)
        setContent {
            MaterialTheme(colorScheme = if (night) theme.darkColors else theme.lightColors) {
                Surface(Modifier.fillMaxSize()) {
                    when (config.appType) {
                        "GALLERY" -> ShellGallery(config.galleryConfig, onBack = ::finish)
                        "PYTHON" -> PythonShell(config)
                        "WEB" -> webShell?.let { WebShellFrame(this@ShellActivity, it, config) }
                        else -> Text("App type \"${config.appType}\" is not available", Modifier.padding(16.dp))
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        webShell?.onStart()
    }

    override fun onStop() {
        webShell?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        webShell?.destroy()
        super.onDestroy()
    }
}
