package unnamed

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The JavaScript interface (window.WtaPlayback) through which [SCRIPT], run in the page, reports
 * whether the page's media is playing. Reports reach the listener on the main thread.
 */
class PlaybackBridge {
    private val main = Handler(Looper.getMainLooper())
    private var listener: ((Boolean) -> Unit)? = null

    fun setOnPlaying(listener: ((Boolean) -> Unit)?) {
        this.listener = listener
    }

    /** Called by the page script (on the WebView's bridge thread) when media starts or stops. */
    @JavascriptInterface
    fun onPlaying(playing: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener?.invoke(playing)
        } else {
            main.post { listener?.invoke(playing) }
        }
    }

    companion object {
        const val NAME = "WtaPlayback"

        /**
         * Reports playing whenever a video or audio element plays, pauses or ends. A pause that
         * comes with the page being hidden is not reported but remembered, and
         * window.__wtaResumeHeld (run when the background hold is armed) plays those elements again.
         */
        val SCRIPT =
            """
            (function () {
              if (window.__wtaPlaybackReady) return;
              window.__wtaPlaybackReady = true;
              var held = [];
              function report() {
                var media = document.querySelectorAll('video,audio');
                var playing = false;
                for (var i = 0; i < media.length; i++) {
                  if (!media[i].paused && !media[i].ended) playing = true;
                }
                window.$NAME.onPlaying(playing);
              }
              document.addEventListener('playing', function (e) {
                held = held.filter(function (m) { return m !== e.target; });
                report();
              }, true);
              document.addEventListener('pause', function (e) {
                if (document.hidden) { held.push(e.target); return; }
                report();
              }, true);
              document.addEventListener('ended', report, true);
              document.addEventListener('visibilitychange', function () {
                if (!document.hidden) { held = []; report(); }
              });
              window.__wtaResumeHeld = function () {
                var list = held;
                held = [];
                list.forEach(function (m) {
                  var p = m.play();
                  if (p && p.catch) p.catch(function () {});
                });
              };
            })();
            """.trimIndent()
    }
}
