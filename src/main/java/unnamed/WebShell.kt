package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.brimevo.core.webview.WtaWebView
import okhttp3.OkHttpClient
import org.json.JSONTokener

/**
 * The WEB shell: a WtaWebView loading [url] with the JavaScript bridge, stream routes and Web Speech.
 * A run against a server on this machine hands its own [client] (the default refuses private addresses).
 */
class WebShell(
    activity: Activity,
    private val url: String,
    val webView: WtaWebView = WtaWebView(activity),
    client: OkHttpClient = NativeBridge.defaultClient(),
    backgroundRun: BackgroundRunShellConfig? = null,
) {
    val bridge = NativeBridge(activity, webView, client)
    internal var speech: WebSpeechSynthesis? = null
        private set

    /** Keeps the page's media playing in the background when the config has a backgroundRunConfig. */
    val playback = BackgroundPlaybackController({ webView }, { null })
    private val keepAlive = backgroundRun != null

    /** The page's theme-color, read when a page finishes loading (null when it has none). */
    var pageThemeColor by mutableStateOf<String?>(null)
        private set

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebShellClient({ speech }, ::onPageFinished)
        webView.addJavascriptInterface(bridge, NativeBridge.NAME)
        speech = WebSpeechSynthesis.create(webView)
        webView.addJavascriptInterface(PlaybackBridge().also(playback::setBridge), PlaybackBridge.NAME)
        webView.backgroundHold.keepCpuAwake = backgroundRun?.keepCpuAwake == true
        webView.loadUrl(url)
    }

    /** The app went to the background: the page is held while its media plays (when kept alive). */
    fun onStop() {
        playback.setKeepAlive(keepAlive)
        playback.holdIfAllowed(true)
    }

    /**
     * The app is in the foreground: nothing is held, so a pause there never pauses the visible page,
     * and a WebView paused in the background runs again.
     */
    fun onStart() {
        playback.setKeepAlive(false)
        playback.releaseIfIdle()
        webView.onResume()
    }

    /** Runs the playback script and reads the page's theme-color. */
    private fun onPageFinished(view: WebView) {
        view.evaluateJavascript(PlaybackBridge.SCRIPT, null)
        view.evaluateJavascript(THEME_COLOR_SCRIPT) { result ->
            pageThemeColor = runCatching { JSONTokener(result).nextValue() as? String }.getOrNull()
        }
    }

    /** Tells the routes and the speech bridge that the WebView goes, then destroys it. */
    fun destroy() {
        WebViewStreamRoutes.onWebViewDestroyed(webView)
        speech?.release(webView)
        playback.release()
        webView.destroy()
    }
}

/** Routes stream URLs to the page's routes; a page start attaches its routes and resets Web Speech. */
internal class WebShellClient(
    private val speech: () -> WebSpeechSynthesis?,
    private val pageFinished: (WebView) -> Unit = {},
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        WebViewStreamRoutes.interceptRequest(view, request)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (url != null) WebViewStreamRoutes.attachPage(view, url)
        speech()?.resetForPage(view)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        pageFinished(view)
    }
}

@Composable
fun WebShellScreen(shell: WebShell, modifier: Modifier = Modifier.fillMaxSize()) {
    AndroidView(factory = { shell.webView }, modifier = modifier)
}

private const val THEME_COLOR_SCRIPT =
    "(function(){var m=document.querySelector('meta[name=\"theme-color\"]');return m?m.content:null;})()"
