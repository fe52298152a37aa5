/*
 * Robolectric tests of BackgroundPlaybackController on a WtaWebView whose backgroundHold keeps the
 * CPU awake, so holding shows up as a held wake lock in ShadowPowerManager, and the WebView's
 * shadow records the evaluated scripts and onResume/onPause calls. One test drives playing signals
 * through a PlaybackBridge, the other through a GeckoPlayback whose listener it captures. hidden
 * counts calls of the controller's trailing callback.
 */
package unnamed

import android.os.Looper
import com.brimevo.core.webview.WtaWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class BackgroundPlaybackTest {
    private val web = WtaWebView(RuntimeEnvironment.getApplication()).apply { backgroundHold.keepCpuAwake = true }
    private val page get() = shadowOf(web)
    /**
     * False when no wake lock has been created yet.
     */
    private val wakeLockHeld get() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
    private var hidden = 0
    private val controller = BackgroundPlaybackController({ web }, { null }) { hidden++ }

    @Test
    fun pagePlayingArmsTheHoldAndPausingReleasesIt() {
        val bridge = PlaybackBridge()
        controller.setKeepAlive(true)
        controller.setBridge(bridge)
        // The page script reports from the WebView's bridge thread; it reaches the controller on the main thread.
        Thread { bridge.onPlaying(true) }.apply { start() }.join()
        assertFalse(wakeLockHeld)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(wakeLockHeld)
        assertTrue(page.lastEvaluatedJavascript.contains("window.__wtaResumeHeld()"))
        assertTrue(page.wasOnResumeCalled())
        // Holding again leaves the page script alone: it runs once per hold.
        web.evaluateJavascript("marker", null)
        controller.holdIfAllowed(true)
        bridge.onPlaying(true)
        assertEquals("marker", page.lastEvaluatedJavascript)
        // While playing, releaseIfIdle keeps the hold; once not kept alive, it drops it.
        controller.releaseIfIdle()
        assertTrue(wakeLockHeld)

        // Pausing while kept alive drops the wake lock, clears the page flag, calls the callback
        // once and pauses the WebView.
        bridge.onPlaying(false)
        assertFalse(wakeLockHeld)
        assertEquals("window.__wtaBgHold=false;", page.lastEvaluatedJavascript)
        assertEquals(1, hidden)
        assertTrue(page.wasOnPauseCalled())

        // Playing again, but with keep-alive off releaseIfIdle drops the hold while the playing
        // state stays true.
        bridge.onPlaying(true)
        controller.setKeepAlive(false)
        controller.releaseIfIdle()
        assertFalse(wakeLockHeld)
        assertTrue(controller.isPlaying())
    }

    @Test
    fun signalsDuringATransitionOnlyUpdateStateAndReleaseDetachesTheSources() {
        var sink: ((Boolean) -> Unit)? = null
        val gecko = object : GeckoPlayback {
            override fun setOnPlaying(listener: ((Boolean) -> Unit)?) { sink = listener }
        }
        // Its callback reports playing through the captured listener, in the middle of the
        // release.
        val reporting = BackgroundPlaybackController({ web }, { null }) { sink?.invoke(true) }
        reporting.setKeepAlive(true)
        reporting.setGecko(gecko)
        // Called on the test's main thread, so the hold is taken without idling the looper.
        sink!!(true)
        assertTrue(wakeLockHeld)
        // dispatchHidden reports playing again during the release: no nested hold.
        sink!!(false)
        assertFalse(wakeLockHeld)
        assertTrue(reporting.isPlaying())

        // Without keep-alive, playing is only recorded.
        reporting.setKeepAlive(false)
        sink!!(false)
        sink!!(true)
        assertFalse(wakeLockHeld)

        // Release must unregister the listener and clear the playing state.
        reporting.release()
        assertNull(sink)
        assertFalse(reporting.isPlaying())
    }
}
