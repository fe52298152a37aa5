package unnamed

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Drives a started ShellActivity with a person's actions, one command each:
 *   shot NAME   write the screen to <out>/NAME.png and print its texts
 *   tap TEXT    tap the centre of the text (or icon description) on screen
 *   at X Y      tap the point X,Y (pixels)
 *   back        press back
 *   wait MS     let MS milliseconds pass
 *   until TEXT  let time pass (real time too, for work on other threads) until a text on screen holds TEXT (60 s at most)
 *   result URI  answer the pending startActivityForResult with URI ("result cancel" cancels)
 *   texts       print the texts on screen
 * Android views (a WebView, a video surface) are not drawn into the PNG; the launcher prints what they hold.
 */
class ShellDriver(private val controller: ActivityController<ShellActivity>, private val outDir: File) {
    val activity: ShellActivity get() = controller.get()
    private var frameNanos = 0L
    private var clickMillis = 0L
    private val scene: ImageComposeScene get() = activity.composeScene ?: error("no scene (activity destroyed?)")

    private fun advance(millis: Long) {
        var left = millis
        do {
            val step = minOf(16L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            frameNanos += 16_000_000L
            activity.composeScene?.render(frameNanos)
            left -= step
        } while (left > 0)
    }

    /** Runs one command; false once the activity is finishing. */
    fun run(command: String): Boolean {
        val (verb, rest) = command.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "" -> return true
            "shot" -> {
                advance(0)
                val file = scene.render(frameNanos).savePng(File(outDir, "${rest.ifBlank { "screen" }}.png").path)
                println("[shell] wrote ${file.path}")
                println("[shell] texts: ${scene.texts()}")
                describeViews()
            }
            "tap" -> { clickMillis += 300; scene.clickText(rest, clickMillis); advance(16) }
            "at" -> {
                val (x, y) = rest.split(Regex("\\s+")).map { it.toFloat() }
                clickMillis += 300; scene.click(x, y, clickMillis); advance(16)
            }
            "back" -> { @Suppress("DEPRECATION") activity.onBackPressed(); advance(16) }
            "wait" -> advance(rest.toLong())
            "until" -> {
                val deadline = System.nanoTime() + 60_000_000_000L
                while (scene.texts().none { rest in it } && System.nanoTime() < deadline) { Thread.sleep(50); advance(50) }
            }
            "result" -> {
                val started = shadowOf(activity).nextStartedActivityForResult ?: error("no pending startActivityForResult")
                val data = if (rest == "cancel") null else android.content.Intent().setData(android.net.Uri.parse(rest))
                shadowOf(activity).receiveResult(started.intent, if (data == null) android.app.Activity.RESULT_CANCELED else android.app.Activity.RESULT_OK, data)
                advance(16)
            }
            "texts" -> println("[shell] texts: ${scene.texts()}")
            else -> error("unknown command: $command")
        }
        if (activity.isFinishing) { println("[shell] the app finished"); return false }
        return true
    }

    private fun describeViews() {
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content) ?: return
        for (i in 0 until content.childCount) {
            when (val v = content.getChildAt(i)) {
                is android.webkit.WebView -> {
                    println("[shell] web page: ${shadowOf(v).lastLoadedUrl ?: v.url}")
                    // The objects the page reaches by name, with the methods it may call on them.
                    org.robolectric.util.ReflectionHelpers.getField<Map<String, Any>>(shadowOf(v), "javascriptInterfaces").forEach { (name, bridge) ->
                        val calls = bridge.javaClass.methods.filter { it.isAnnotationPresent(android.webkit.JavascriptInterface::class.java) }
                        println("[shell] page object $name: ${calls.map { it.name }.sorted().joinToString()}")
                    }
                }
                else -> println("[shell] android view: ${v.javaClass.simpleName}")
            }
        }
    }
}

/** The start command: boots ShellActivity, lets it settle, runs -Dshell.script (commands separated by ';'). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShellLauncher {
    @Test
    fun launch() {
        val out = File(System.getProperty("shell.out", "target/shell")).apply { mkdirs() }
        // The device's ABI is this machine's (Robolectric says armeabi-v7a), so a runtime fetched for it runs here.
        val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build::class.java, "SUPPORTED_ABIS", arrayOf(abi))
        // Robolectric's MediaPlayer plays no media: every video is taken as a 60 s clip that prepares in 100 ms.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 100) }
        val controller = Robolectric.buildActivity(ShellActivity::class.java).setup()
        val driver = ShellDriver(controller, out)
        driver.run("wait 500")
        driver.run("shot start")
        for (command in System.getProperty("shell.script", "").split(';')) if (!driver.run(command)) break
        if (!driver.activity.isFinishing) controller.pause().stop().destroy()
    }
}
