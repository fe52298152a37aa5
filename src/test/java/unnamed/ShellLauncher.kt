package unnamed

import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * Drives a started ShellActivity with a person's actions, one command each:
 *   shot NAME   write the screen to <out>/NAME.png and print its texts
 *   tap TEXT    tap the centre of the text (or icon description) on screen
 *   at X Y      tap the point X,Y (pixels)
 *   type TEXT   put TEXT into the text field on screen (no TEXT clears it)
 *   swipe X1 Y1 X2 Y2  drag a finger from X1,Y1 to X2,Y2
 *   back        press back
 *   background / foreground  leave the app (pause, stop) and come back (start, resume)
 *   restart     close the app (destroy) and start a new ShellActivity on the same app data
 *   wait MS     let MS milliseconds pass (real time too, for work on other threads)
 *   until TEXT  let time pass until a text on screen holds TEXT (60 s at most)
 *   result URI  answer the pending startActivityForResult with URI ("result cancel" cancels)
 *   file PATH TEXT  write TEXT to PATH under the app's files directory
 *   call NAME.METHOD [JSON, ...]  the page's call of its object NAME, off the main thread; prints what it returns
 *   answer JSON hand JSON back to the latest evaluated script that waits for a result
 *   load URL [Header: value]  the page's request for URL through the shell's WebViewClient
 *   texts       print the texts on screen
 * "{returned}" in a command stands for what the last call returned.
 * Android views (a WebView, a video surface) are not drawn into the PNG; the launcher prints what they hold.
 * After every command it prints what happened since the last one: scripts run in the page, activities
 * started, toasts, permission requests and texts spoken.
 */
class ShellDriver(private var controller: ActivityController<ShellActivity>, private val outDir: File) {
    val activity: ShellActivity get() = controller.get()
    private var frameNanos = 0L
    private var clickMillis = 0L
    private var returned = ""
    private var toastsSeen = 0
    private var permissionSeen: ShadowActivity.PermissionsRequest? = null
    private var engineSeen: TextToSpeech? = null
    private var spokenSeen = 0
    private val scene: ImageComposeScene get() = activity.composeScene ?: error("no scene (activity destroyed?)")
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val page: WebView get() = activity.webShell?.webView ?: error("no page: the app is not a WEB shell")

    private fun advance(millis: Long) {
        var left = millis
        do {
            val step = minOf(16L, left)
            Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            frameNanos += 16_000_000L
            activity.composeScene?.render(frameNanos)
            left -= step
        } while (left > 0)
    }

    /** Runs one command; false once the activity is finishing. */
    fun run(command: String): Boolean {
        val (verb, rest) = command.trim().replace("{returned}", returned)
            .split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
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
            "type" -> {
                val field = scene.semanticsOwners.firstNotNullOfOrNull { textField(it.unmergedRootSemanticsNode) }
                    ?: error("no text field on screen")
                field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
                field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(rest))
                advance(300)
            }
            "swipe" -> swipe(rest.split(Regex("\\s+")).map { it.toFloat() })
            "back" -> { @Suppress("DEPRECATION") activity.onBackPressed(); advance(16) }
            "background" -> { controller.pause().stop(); advance(16); describeHold() }
            "foreground" -> { controller.restart().resume(); advance(16); describeHold() }
            "restart" -> {
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(ShellActivity::class.java).setup()
                advance(500)
            }
            "wait" -> advance(rest.toLong())
            "until" -> {
                val deadline = System.nanoTime() + 60_000_000_000L
                while (scene.texts().none { rest in it } && System.nanoTime() < deadline) advance(50)
            }
            "result" -> {
                val started = shadowOf(activity).nextStartedActivityForResult ?: error("no pending startActivityForResult")
                val data = if (rest == "cancel") null else android.content.Intent().setData(android.net.Uri.parse(rest))
                shadowOf(activity).receiveResult(started.intent, if (data == null) android.app.Activity.RESULT_CANCELED else android.app.Activity.RESULT_OK, data)
                advance(16)
            }
            "file" -> {
                val file = File(activity.filesDir, rest.substringBefore(' '))
                file.parentFile?.mkdirs()
                file.writeText(rest.substringAfter(' ', ""))
                println("[shell] wrote ${file.path}")
            }
            "call" -> call(rest.substringBefore(' '), JSONArray(rest.substringAfter(' ', "").ifBlank { "[]" }))
            "answer" -> {
                val (script, callback) = LauncherWebView.waiting.removeLastOrNull() ?: error("no script waits for a result")
                println("[shell] answered ${abbreviate(script)} with $rest")
                callback.onReceiveValue(rest)
                advance(16)
            }
            "load" -> load(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "texts" -> { println("[shell] texts: ${scene.texts()}"); describeHold() }
            else -> error("unknown command: $command")
        }
        report()
        if (activity.isFinishing) { println("[shell] the app finished"); return false }
        return true
    }

    /** The app is closed at the end of the run. */
    fun close() {
        if (!activity.isFinishing) controller.pause().stop().destroy()
    }

    private fun textField(node: SemanticsNode): SemanticsNode? =
        node.takeIf { SemanticsActions.SetText in it.config } ?: node.children.firstNotNullOfOrNull(::textField)

    /** A finger (touch pointer) pressed at the first point, moved in 10 steps of 16 ms, lifted at the second. */
    private fun swipe(points: List<Float>) {
        val (x1, y1, x2, y2) = points
        clickMillis += 300
        scene.sendPointerEvent(PointerEventType.Press, Offset(x1, y1), timeMillis = clickMillis, type = PointerType.Touch)
        for (i in 1..10) {
            clickMillis += 16
            val at = Offset(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10)
            scene.sendPointerEvent(PointerEventType.Move, at, timeMillis = clickMillis, type = PointerType.Touch)
            advance(16)
        }
        scene.sendPointerEvent(PointerEventType.Release, Offset(x2, y2), timeMillis = clickMillis, type = PointerType.Touch)
        advance(16)
    }

    /** Runs [block] on a thread other than the main thread, as the WebView does, while the main looper keeps running. */
    private fun <T> offMain(block: () -> T): T {
        var result: kotlin.Result<T>? = null
        val thread = Thread { result = runCatching(block) }.apply { start() }
        while (thread.isAlive) { looper.idle(); thread.join(5) }
        return result!!.getOrThrow()
    }

    /** The page's call of [target] ("NAME.METHOD") with [args], converted to the method's parameter types as the bridge does. */
    private fun call(target: String, args: JSONArray) {
        val bridge = shadowOf(page).getJavascriptInterface(target.substringBefore('.')) ?: error("the page has no object ${target.substringBefore('.')}")
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == target.substringAfter('.') && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: error("$target takes no ${args.length()} arguments")
        val values = method.parameterTypes.mapIndexed { i, type ->
            val arg = args.get(i)
            when {
                arg == JSONObject.NULL -> null
                type == String::class.java -> arg.toString()
                type == Boolean::class.javaPrimitiveType -> arg as Boolean
                type == Int::class.javaPrimitiveType -> (arg as Number).toInt()
                type == Long::class.javaPrimitiveType -> (arg as Number).toLong()
                type == Double::class.javaPrimitiveType -> (arg as Number).toDouble()
                else -> arg
            }
        }
        val result = offMain {
            try { method.invoke(bridge, *values.toTypedArray()) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.cause ?: e }
        }
        returned = result?.toString().orEmpty()
        println("[shell] $target returned ${if (method.returnType == Void.TYPE) "nothing" else if (result is String) "\"$result\"" else result}")
        advance(16)
    }

    /** The page's request for [url] with its Origin and [header] ("Name: value"), as the WebView hands it to the shell's client. */
    private fun load(url: String, header: String) {
        val view = page
        val document = Uri.parse(view.url.orEmpty())
        val headers = linkedMapOf("Origin" to if (document.scheme == "http" || document.scheme == "https") "${document.scheme}://${document.encodedAuthority}" else "null")
        if (':' in header) headers[header.substringBefore(':').trim()] = header.substringAfter(':').trim()
        val response = offMain { shadowOf(view).webViewClient.shouldInterceptRequest(view, pageRequest(url, headers)) }
        if (response == null) return println("[shell] load $url: not the shell's; the WebView fetches it itself")
        fun header(name: String) = response.responseHeaders?.entries?.firstOrNull { it.key.equals(name, true) }?.value ?: "-"
        println("[shell] load $url: ${response.statusCode} ${response.reasonPhrase}, Content-Type ${response.mimeType}, " +
            "Content-Range ${header("Content-Range")}, Content-Length ${header("Content-Length")}")
        val body = offMain { response.data?.use { it.readNBytes(200) } ?: ByteArray(0) }
        println("[shell] body: ${String(body)}")
    }

    /** What happened since the last command; the speech engine reports ready as a device's does. */
    private fun report() {
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (engine != null && engine !== engineSeen) {
            engineSeen = engine
            spokenSeen = 0
            println("[shell] speech engine ready")
            shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
            looper.idle()
        }
        engine?.let { shadowOf(it).spokenTextList.drop(spokenSeen) }?.forEach { spokenSeen++; println("[shell] speech engine speaks: $it") }
        while (true) {
            val script = LauncherWebView.scripts.removeFirstOrNull() ?: break
            println("[shell] to page: ${abbreviate(script)}")
        }
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().asReversed()
            .forEach { println("[shell] activity started: ${it.action} ${it.dataString.orEmpty()}") }
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        toasts.drop(toastsSeen).forEach { toast: Toast ->
            println("[shell] toast: ${ReflectionHelpers.getField<String>(Shadow.extract(toast), "text")}")
        }
        toastsSeen = toasts.size
        val permission = shadowOf(activity).lastRequestedPermission
        if (permission != null && permission !== permissionSeen) {
            permissionSeen = permission
            println("[shell] permission requested: ${permission.requestedPermissions.joinToString()}")
        }
    }

    private fun abbreviate(script: String): String =
        script.replace(Regex("\\s+"), " ").let { if (it.length > 300) it.take(300) + "… (${it.length} chars)" else it }

    /** WEB: whether the background hold is on, that is, whether its wake lock is held. */
    private fun describeHold() {
        if (activity.webShell == null) return
        println("[shell] background hold: ${if (ShadowPowerManager.getLatestWakeLock()?.isHeld == true) "on" else "off"}")
    }

    private fun describeViews() {
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content) ?: return
        for (i in 0 until content.childCount) {
            when (val v = content.getChildAt(i)) {
                is android.webkit.WebView -> {
                    println("[shell] web page: ${shadowOf(v).lastLoadedUrl ?: v.url}")
                    val light = activity.window.insetsController?.systemBarsAppearance?.and(android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0
                    println("[shell] status bar icons: ${if (light) "dark" else "light"}")
                    // The objects the page reaches by name, with the methods it may call on them.
                    ReflectionHelpers.getField<Map<String, Any>>(shadowOf(v), "javascriptInterfaces").forEach { (name, bridge) ->
                        val calls = bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
                        println("[shell] page object $name: ${calls.map { it.name }.sorted().joinToString()}")
                    }
                }
                else -> println("[shell] android view: ${v.javaClass.simpleName}")
            }
        }
        describeHold()
    }
}

/**
 * The launcher's WebView: it keeps every script the app evaluates (and the callbacks that wait for a
 * result), and reports each load and reload to the WebViewClient as a page that loaded, as a WebView does.
 */
@Implements(WebView::class)
class LauncherWebView : ShadowWebView() {
    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        if (callback != null) waiting += script to callback
    }

    @Implementation
    override fun reload() {
        super.reload()
        lastLoadedUrl?.let { loadUrl(it) }
    }

    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        val waiting = mutableListOf<Pair<String, ValueCallback<String>>>()
    }
}

/** The start command: boots ShellActivity, lets it settle, runs -Dshell.script (commands separated by ';'). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [LauncherWebView::class])
class ShellLauncher {
    @Test
    fun launch() {
        val out = File(System.getProperty("shell.out", "target/shell")).apply { mkdirs() }
        // The device's ABI is this machine's (Robolectric says armeabi-v7a), so a runtime fetched for it runs here.
        val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
        ReflectionHelpers.setStaticField(android.os.Build::class.java, "SUPPORTED_ABIS", arrayOf(abi))
        // Robolectric's MediaPlayer plays no media: every video is taken as a 60 s clip that prepares in 100 ms.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 100) }
        // The device's speech engine has one voice.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-device", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val driver = ShellDriver(Robolectric.buildActivity(ShellActivity::class.java).setup(), out)
        driver.run("wait 500")
        driver.run("shot start")
        for (command in System.getProperty("shell.script", "").split(';')) if (!driver.run(command)) break
        driver.close()
    }
}
