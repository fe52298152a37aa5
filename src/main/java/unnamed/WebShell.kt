package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.brimevo.core.webview.WtaWebView

/** The WEB shell: a WtaWebView loading [url] with the JavaScript bridge, stream routes and Web Speech. */
class WebShell(activity: Activity, private val url: String) {
    val webView = WtaWebView(activity)
    val bridge = NativeBridge(activity, webView)
    internal var speech: WebSpeechSynthesis? = null
        private set

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebShellClient { speech }
        webView.addJavascriptInterface(bridge, NativeBridge.NAME)
        speech = WebSpeechSynthesis.create(webView)
        webView.loadUrl(url)
    }

    /** Tells the routes and the speech bridge that the WebView goes, then destroys it. */
    fun destroy() {
        WebViewStreamRoutes.onWebViewDestroyed(webView)
        speech?.release(webView)
        webView.destroy()
    }
}

/** Routes stream URLs to the page's routes; a page start attaches its routes and resets Web Speech. */
internal class WebShellClient(private val speech: () -> WebSpeechSynthesis?) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        WebViewStreamRoutes.interceptRequest(view, request)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (url != null) WebViewStreamRoutes.attachPage(view, url)
        speech()?.resetForPage(view)
    }
}

@Composable
fun WebShellScreen(shell: WebShell, modifier: Modifier = Modifier.fillMaxSize()) {
    AndroidView(factory = { shell.webView }, modifier = modifier)
}
