package unnamed

import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * A Gecko engine's media session as a source of playing signals. This app has no Gecko engine, so
 * the WEB shell hands none.
 */
interface GeckoPlayback {
    fun setOnPlaying(listener: ((Boolean) -> Unit)?)
}

/**
 * A second surface that plays the page instead of the main WebView. This app has none, so the WEB
 * shell hands none.
 */
interface PlaybackSurface {
    val webView: WebView?

    fun pause()

    fun resume()

    fun evaluate(script: String, callback: ValueCallback<String>?)
}
