package unnamed

import android.webkit.WebView
import com.brimevo.core.webview.WtaWebView

/**
 * Keeps media in the WebView playing while the app is in the background.
 *
 * Playback signals from the bridge or Gecko are reconciled through [KeepAlive]. An arm
 * transition holds the page and resumes the WebView; a release transition drops the hold,
 * runs [dispatchHidden] and pauses the WebView. While a transition is being applied,
 * [applying] routes further signals into [KeepAlive.update] instead of starting another one.
 *
 * When a [surface] is present, pausing, resuming and scripts go to it instead of [webView];
 * the per-view hold reaches both the main WebView and the surface's WebView.
 */
class BackgroundPlaybackController(
    private val webView: () -> WebView?,
    private val surface: () -> PlaybackSurface?,
    private val dispatchHidden: () -> Unit = {},
) {
    private val keepAlive = KeepAlive()

    private var applying = false
    private var bridge: PlaybackBridge? = null
    private var gecko: GeckoPlayback? = null

    /** True while the page's JS hold is armed, so the release path runs only when it changes. */
    private var pageHeld = false

    /** Re-arms the page hold when [allow] is set and playback is being kept alive. */
    fun holdIfAllowed(allow: Boolean) {
        if (allow && keepAlive.keepsAlive() && keepAlive.playing) holdPage()
    }

    /** Applies a new permission; returns whether the page is held afterwards. */
    fun updateAllowed(allow: Boolean): Boolean {
        val willHold = allow && keepAlive.keepsAlive()
        // Without permission or keep-alive, playback state is cleared so a later allow does not
        // re-arm from it.
        if (!willHold) {
            releasePage()
            keepAlive.clear()
            return false
        }
        val hold = keepAlive.shouldHold()
        if (hold) holdPage() else releasePage()
        return hold
    }

    fun isKeepingAlive(): Boolean = keepAlive.keepsAlive()

    fun isPlaying(): Boolean = keepAlive.playing

    fun releaseIfIdle() {
        if (keepAlive.idle()) releasePage()
    }

    /** Clears the keep-alive state and drops the page hold. */
    fun reset() {
        keepAlive.clear()
        releasePage()
    }

    fun setKeepAlive(value: Boolean) = keepAlive.configure(value)

    fun setBridge(next: PlaybackBridge?) {
        bridge = next
        next?.setOnPlaying(::onPlaying)
    }

    fun setGecko(next: GeckoPlayback?) {
        gecko = next
        next?.setOnPlaying(::onPlaying)
    }

    fun release() {
        // Signals arriving during teardown only update state.
        applying = true
        // Callbacks are detached so the old sources can no longer call onPlaying.
        bridge?.setOnPlaying(null)
        gecko?.setOnPlaying(null)
        bridge = null
        gecko = null
        keepAlive.clear()
        releasePage()
        applying = false
    }

    /** Handles a playing-state change reported by the bridge or Gecko. */
    private fun onPlaying(desired: Boolean) {
        // Pausing, scripts or dispatchHidden can report playback again during a transition; that
        // only updates state, never starts a nested transition.
        if (applying) {
            keepAlive.update(desired)
            return
        }
        // Release order: the hold is dropped and the page is told it is hidden before the WebView
        // pauses.
        when (keepAlive.transition(desired)) {
            KeepAlive.Transition.RELEASE -> {
                applying = true
                try {
                    releasePage()
                    dispatchHidden()
                    pauseWebView()
                } finally {
                    // Reset in finally so a throwing callback does not leave later signals stuck
                    // in update-only mode.
                    applying = false
                }
            }
            KeepAlive.Transition.ARM -> {
                applying = true
                try {
                    holdPage()
                    resumeWebView()
                } finally {
                    applying = false
                }
            }
            KeepAlive.Transition.NONE -> Unit
        }
    }

    /** Pauses the surface when there is one, otherwise the WebView. */
    private fun pauseWebView() {
        surface()?.pause() ?: webView()?.onPause()
    }

    /** Resumes the surface when there is one, otherwise the WebView and its timers. */
    private fun resumeWebView() {
        surface()?.resume() ?: webView()?.run {
            onResume()
            resumeTimers()
        }
    }

    private fun holdPage() {
        val alreadyHeld = pageHeld
        pageHeld = true
        forEachView { view ->
            view.prepareForBackground()
            view.setKeepPlayingInBackground(true)
            view.backgroundHold.setHeld(true)
        }
        // The page script runs only when the hold was not already armed.
        if (!alreadyHeld) runOnPage("window.__wtaBgHold=true;window.__wtaResumeHeld&&window.__wtaResumeHeld();")
    }

    private fun releasePage() {
        // Releasing twice is a no-op, so callers may release freely.
        if (!pageHeld) return
        pageHeld = false
        forEachView { view ->
            view.setKeepPlayingInBackground(false)
            view.backgroundHold.setHeld(false)
        }
        runOnPage("window.__wtaBgHold=false;")
    }

    /** Applies [apply] to the main WebView and to the surface's WebView when that is a different one. */
    private fun forEachView(apply: (WtaWebView) -> Unit) {
        // Views that are not WtaWebView are skipped.
        val primary = webView() as? WtaWebView
        primary?.let(apply)
        val surfaceView = surface()?.webView as? WtaWebView
        // The identity check keeps a surface sharing the main WebView from being handled twice.
        if (surfaceView != null && surfaceView !== webView()) apply(surfaceView)
    }

    /** Evaluates [script] on the surface when there is one, otherwise on the WebView. */
    private fun runOnPage(script: String) {
        val onSurface = surface()
        if (onSurface != null) {
            onSurface.evaluate(script, null)
            return
        }
        webView()?.evaluateJavascript(script, null)
    }
}
