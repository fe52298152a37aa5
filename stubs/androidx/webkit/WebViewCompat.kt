// Stand-in for androidx.webkit.WebViewCompat (web message listeners, document-start scripts) over the
// platform WebView's addJavascriptInterface and evaluateJavascript.
package androidx.webkit

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

object WebViewCompat {
    /** Receives what the page posts with `<jsObjectName>.postMessage(text)`, on the main thread. */
    fun interface WebMessageListener {
        fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy)
    }

    /**
     * Adds [jsObjectName] to the page as a JavaScript interface whose postMessage hands the text to
     * [listener] on the main thread when the page's origin matches one of [allowedOriginRules]
     * ("*" or an exact scheme://host[:port]). Replies reach the object's `onmessage({data})`.
     * The platform interface cannot tell frames apart, so every message counts as the main frame's.
     */
    fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebMessageListener) {
        webView.addJavascriptInterface(MessagePort(webView, jsObjectName, allowedOriginRules, listener), jsObjectName)
    }

    fun removeWebMessageListener(webView: WebView, jsObjectName: String) {
        webView.removeJavascriptInterface(jsObjectName)
    }

    /** The platform WebView has no document-start hook: like androidx without the feature, this throws. */
    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler =
        throw UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported by this WebView")

    /** The object the page sees under the listener's name. */
    class MessagePort internal constructor(
        private val webView: WebView,
        private val name: String,
        private val rules: Set<String>,
        private val listener: WebMessageListener,
    ) {
        private val main = Handler(Looper.getMainLooper())
        private val reply = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                webView.evaluateJavascript(
                    "(function(){var c=window[${JSONObject.quote(name)}];" +
                        "if(c&&typeof c.onmessage==='function')c.onmessage({data:${JSONObject.quote(message)}});})()",
                    null,
                )
            }
        }

        @JavascriptInterface
        fun postMessage(message: String?) {
            main.post {
                val page = Uri.parse(webView.url.orEmpty())
                val origin = Uri.parse("${page.scheme}://${page.encodedAuthority}")
                if ("*" in rules || origin.toString() in rules) {
                    listener.onPostMessage(webView, WebMessageCompat(message), origin, true, reply)
                }
            }
        }
    }
}
