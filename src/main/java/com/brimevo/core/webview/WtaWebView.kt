package com.brimevo.core.webview

import android.content.Context
import android.webkit.WebView

/** The shell's WebView. */
open class WtaWebView(context: Context) : WebView(context) {
    /** The wake lock side of the background hold. */
    val backgroundHold = BackgroundHold(context)

    private var keepPlaying = false
    private var windowVisibility = VISIBLE

    /** Keeps the renderer important while the window is hidden, so the system does not stop it first. */
    fun prepareForBackground() {
        setRendererPriorityPolicy(RENDERER_PRIORITY_IMPORTANT, false)
    }

    /**
     * While [keep] is set, the page is told its window stays visible, so media and timers keep
     * running while it is hidden; clearing it hands the page the window's real visibility again.
     */
    fun setKeepPlayingInBackground(keep: Boolean) {
        keepPlaying = keep
        if (keep) resumeTimers()
        super.onWindowVisibilityChanged(if (keep) VISIBLE else windowVisibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        windowVisibility = visibility
        super.onWindowVisibilityChanged(if (keepPlaying) VISIBLE else visibility)
    }
}
