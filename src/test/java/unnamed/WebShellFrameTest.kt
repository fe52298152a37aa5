/*
 * Renders compose content in a 720 × 1280 ImageComposeScene at density 2, bound to a Robolectric
 * activity, and drives it with pointer events and clicks. The bubble test checks where drags land
 * and what PositionStore keeps per key and corner. The shell tests check the status-bar icons, the
 * bubble's reload menu and the media wake lock.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WebShellFrameTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var frame = 0L

    /**
     * Renders frame 0 at once, so nodes and bounds can be read as soon as the scene is built.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun scene(direction: LayoutDirection = LayoutDirection.Ltr, content: @Composable () -> Unit) =
        ImageComposeScene(720, 1280, Density(2f), direction, Dispatchers.Main) {
            CompositionLocalProvider(LocalContext provides activity) { MaterialTheme { content() } }
        }.also { it.render(0) }

    /**
     * Main-looper work runs first because the scene uses Dispatchers.Main. Each call then advances
     * the frame clock by 16 000 000 ns.
     */
    private fun ImageComposeScene.next() {
        shadowOf(Looper.getMainLooper()).idle()
        frame += 16_000_000
        render(frame)
    }

    private fun ImageComposeScene.bubble() = nodeWithText(Strings.defaultLabel)!!.boundsInRoot.topLeft

    /** Presses the bubble's centre, moves by [by] in 8 steps (calling [step] before each) and lets go. */
    private fun ImageComposeScene.drag(by: Offset, t: Long, step: (Int) -> Unit = {}) {
        // Moves land at t + 16 to t + 128 and the release at t + 200, after which next() settles
        // the drop.
        val from = bubble() + Offset(40f, 40f)
        val down = PointerButtons(isPrimaryPressed = true)
        sendPointerEvent(PointerEventType.Press, from, timeMillis = t, buttons = down)
        for (i in 1..8) {
            step(i)
            sendPointerEvent(PointerEventType.Move, from + by * (i / 8f), timeMillis = t + i * 16, buttons = down)
        }
        sendPointerEvent(PointerEventType.Release, from + by, timeMillis = t + 200, buttons = PointerButtons())
        next()
    }

    @Test
    fun draggingTheBubbleMovesItAndSavesTheDropPerCorner() {
        val store = PositionStore(activity)
        var steal = false
        val host = scene {
            // Stands for another gesture (a scrolling page) that takes the pointer over.
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { if (steal) it.consume() }
                }
            }) { bubbleLayout(null, "TOP_END", store, "t", {}) }
        }
        val start = host.bubble()
        host.drag(Offset(-300f, 400f), 0)
        val dropped = host.bubble()
        // The drag was (−300, 400), and the checks allow up to 100 less travel on each axis.
        assertTrue("$start -> $dropped", dropped.x < start.x - 200 && dropped.y > start.y + 300)
        val saved = store.load("t/topEnd")!!
        // Bias 1 is the top-end corner, and each unit of bias spans 584 pixels. For example, a
        // drop 292 to the left would save 0.5.
        assertEquals(dropped.x - start.x, (saved.horizontalBias() - 1) * 584, 1f)
        assertNull(store.load("t/bottomStart"))

        // Moves 5 to 8 and the release are consumed by the outer box. The bubble therefore stays
        // at the last drop and the saved entry is unchanged.
        host.drag(Offset(200f, 200f), 1000) { steal = it > 4 }
        assertEquals(dropped, host.bubble())
        assertEquals(saved, store.load("t/topEnd"))

        // A fresh scene on the same store restores the saved drop.
        assertEquals(dropped, scene { bubbleLayout(null, "TOP_END", store, "t", {}) }.bubble())
        // bottom_start has no saved entry, so the bubble sits at its default corner, 584 left of
        // and 1144 below the top-end one. The lower-case name is accepted.
        assertEquals(Offset(start.x - 584, start.y + 1144), scene { bubbleLayout(null, "bottom_start", store, "t", {}) }.bubble())
        // Right to left, the start corner is on the right.
        assertEquals(Offset(start.x, start.y + 1144), scene(LayoutDirection.Rtl) { bubbleLayout(null, "BOTTOM_START", store, "r", {}) }.bubble())
    }

    @Test
    fun theShellColoursTheBarFromThePageAndItsBubbleMenuReloads() {
        val shell = WebShell(activity, "https://app.test/")
        val web = shadowOf(shell.webView)
        val config = ShellConfig(appType = "WEB", statusBarConfig = StatusBarShellConfig(mode = "PAGE_TOP"))
        val host = scene { WebShellFrame(activity, shell, config) }
        val bar = activity.window.insetsController!!
        // Dark icons over the light theme until the page names its dark theme-color.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, bar.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
        web.webViewClient.onPageFinished(shell.webView, "https://app.test/")
        // The script result arrives JSON-encoded, hence the inner quotes. The dark #102030 clears
        // the light-status-bar flag.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"#102030\"")
        host.next()
        assertEquals(0, bar.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)

        // The bubble's label opens its menu, and its reload entry must reload once and close the
        // menu.
        host.clickText(Strings.defaultLabel, 100)
        host.next()
        host.clickText(Strings.reloadPage, 500)
        host.next()
        assertEquals(1, web.reloadInvocations)
        assertFalse(host.texts().contains(Strings.reloadPage))
    }

    @Test
    fun theShellHoldsPlayingMediaOnlyInTheBackground() {
        val held = { ShadowPowerManager.getLatestWakeLock().isHeld }
        val shell = WebShell(activity, "https://app.test/", backgroundRun = BackgroundRunShellConfig())
        val bridge = shadowOf(shell.webView).getJavascriptInterface(PlaybackBridge.NAME) as PlaybackBridge
        // With BackgroundRunShellConfig, playback holds the wake lock only between onStop and
        // onStart.
        bridge.onPlaying(true)
        assertFalse(held())
        shell.onStop()
        assertTrue(held())
        shell.onStart()
        assertFalse(held())

        // Without that config, stopping during playback holds nothing.
        val plain = WebShell(activity, "https://app.test/")
        (shadowOf(plain.webView).getJavascriptInterface(PlaybackBridge.NAME) as PlaybackBridge).onPlaying(true)
        plain.onStop()
        assertFalse(held())
    }
}
