// Stand-in for androidx.webkit.WebViewFeature: reports only what the WebViewCompat stand-in really does.
package androidx.webkit

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    fun isFeatureSupported(feature: String): Boolean = feature == WEB_MESSAGE_LISTENER
}
