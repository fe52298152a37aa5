/*
 * Runs WebShell on a PageView and calls the NativeBridge and the speech port as the page would. It
 * then reads what came back: started activities and toasts, the callback and speech scripts that
 * PageView records, and the responses the shell's WebViewClient gives to intercepted requests.
 * Network calls go to a loopback MockWebServer. Requests run on IO threads, so results are awaited
 * by idling the main looper.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewCompat
import com.brimevo.core.webview.WtaWebView
import java.io.File
import java.net.InetAddress
import java.util.Locale
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** A WtaWebView that keeps every script the app evaluates in the page. */
class PageView(context: Context) : WtaWebView(context) {
    /**
     * Every evaluated script lands here in order. callbacks() takes the text after the first comma
     * following __wtaNativeCallback( and drops the closing parenthesis, so
     * __wtaNativeCallback("c1",{"status":201}) gives {"status":201}. speechEvents() unwraps a JSON
     * string literal by parsing it inside brackets as an array.
     */
    val scripts = mutableListOf<String>()
    /**
     * Nothing is run and the result callback is never called, so only the scripts' text can be
     * checked.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }

    /** The results handed to window.__wtaNativeCallback. */
    fun callbacks() = scripts.filter { "__wtaNativeCallback(" in it }
        .map { JSONObject(it.substringAfter("__wtaNativeCallback(").substringAfter(",").dropLast(1)) }

    /** The messages posted to the page's WtaSpeechSynthesis.onmessage. */
    fun speechEvents() = scripts.filter { "onmessage({data:" in it }
        .map { JSONObject(JSONArray("[" + it.substringAfter("{data:").substringBeforeLast("});})()") + "]").getString(0)) }
}

/** The page's GET of [url] with [headers], as the WebView hands it to the shell's client. */
fun pageRequest(url: String, headers: Map<String, String>, mainFrame: Boolean = false) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    // The request is never a redirect or a gesture. Only the URL, headers and main-frame flag
    // vary.
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val page = "https://app.test/index.html"
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = PageView(activity)
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The shell on [view], with the page started as the WebView reports it. */
    private fun shell(client: OkHttpClient = NativeBridge.defaultClient()): NativeBridge {
        // The shell itself is not kept. Constructing it and reporting onPageStarted, as the
        // WebView would, leaves the bridge registered on view.
        val shell = WebShell(activity, page, view, client)
        shadowOf(view).webViewClient.onPageStarted(view, page, null)
        return shadowOf(view).getJavascriptInterface(NativeBridge.NAME) as NativeBridge
    }

    /**
     * Sends the app's own Origin unless a test overrides it. It asserts that the shell answered
     * instead of letting the WebView load the URL.
     */
    private fun intercept(url: String, headers: Map<String, String> = mapOf("Origin" to "https://app.test"), mainFrame: Boolean = false): WebResourceResponse =
        shadowOf(view).webViewClient.shouldInterceptRequest(view, pageRequest(url, headers, mainFrame))!!

    /** Runs main-thread work until the page has [count] callback results (the request runs on the IO threads). */
    private fun awaitCallbacks(count: Int): List<JSONObject> {
        // Gives up after 10 seconds and returns whatever has arrived, so a missing result fails on
        // the test's own assertion rather than hanging.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (view.callbacks().size < count && System.nanoTime() < deadline) { looper.idle(); Thread.sleep(5) }
        return view.callbacks()
    }

    @Test
    fun openUrlViewsAnAllowedUrlAndBlocksOthers() {
        val bridge = shell()
        bridge.openUrl("https://example.org/a?b=c")
        looper.idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/a?b=c", started.dataString)

        // A javascript: URL and a host with a space are both refused. Each shows the blocked toast
        // and starts nothing.
        bridge.openUrl("javascript:alert(1)")
        bridge.openUrl("https://exa mple.org/")
        looper.idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(Strings.blockedMessage, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun httpRequestAnswersThePageAndStreamsTheBodyOnce() {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // Responses are served in the order enqueued: 201 with a body for the POST, a default
            // 200 for the HEAD, and 204 for the third request.
            server.enqueue(MockResponse.Builder().code(201).body("hello").build())
            server.enqueue(MockResponse.Builder().build())
            server.enqueue(MockResponse.Builder().code(204).build())
            // A plain OkHttpClient is passed because the default client refuses loopback
            // addresses, as the next test shows.
            val bridge = shell(OkHttpClient())
            bridge.httpRequest(JSONObject().put("url", server.url("/data").toString()).put("method", "POST").put("body", "x").toString(), "c1")
            val result = awaitCallbacks(1)[0]
            assertEquals(201, result.getInt("status"))
            // The body is not in the callback. It is fetched through the streamUrl, which answers
            // 200 once and 404 after that.
            val stream = intercept(result.getString("streamUrl"))
            assertEquals(200, stream.statusCode)
            assertEquals("hello", stream.data.use { String(it.readBytes()) })
            assertEquals(404, intercept(result.getString("streamUrl")).statusCode)
            assertEquals("x", server.takeRequest().body?.utf8())

            bridge.httpRequest(JSONObject().put("url", server.url("/head").toString()).put("method", "HEAD").toString(), "c2")
            awaitCallbacks(2)
            // Neither the HEAD answer nor the 204 carries a body, and neither result gets a
            // streamUrl.
            bridge.httpRequest(JSONObject().put("url", server.url("/none").toString()).toString(), "c3")
            val (_, head, empty) = awaitCallbacks(3)
            assertEquals(200, head.getInt("status"))
            assertEquals(204, empty.getInt("status"))
            assertFalse(head.has("streamUrl") || empty.has("streamUrl"))
        }
    }

    @Test
    fun defaultClientRefusesPrivateAddresses() {
        MockWebServer().use { server ->
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val bridge = shell()
            bridge.httpRequest(JSONObject().put("url", "http://localhost:${server.port}/").toString(), "a")
            bridge.httpRequest(JSONObject().put("url", "http://127.0.0.1:${server.port}/").toString(), "b")
            val results = awaitCallbacks(2)
            assertTrue(results.toString(), results.all { !it.getBoolean("ok") && it.getJSONObject("error").getString("code") == "NETWORK" })
            assertEquals(0, server.requestCount)
        }
    }

    @Test
    fun localFilesAreServedWholeAndInRanges() {
        File(activity.filesDir, "media").mkdirs()
        File(activity.filesDir, "media/a.mp3").writeText("0123456789")
        File(activity.filesDir, "pic.svg").writeText("<svg/>")
        val bridge = shell()
        val url = bridge.localFileUrl("media/a.mp3")
        val whole = intercept(url)
        assertEquals(200, whole.statusCode)
        assertEquals("audio/mpeg", whole.mimeType)
        assertEquals("0123456789", String(whole.data.readBytes()))
        // The range is inclusive: bytes=2-4 of 0123456789 is 234, three bytes, reported as bytes
        // 2-4/10.
        val part = intercept(url, mapOf("Range" to "bytes=2-4"))
        assertEquals(206, part.statusCode)
        assertEquals("bytes 2-4/10", part.responseHeaders["Content-Range"])
        assertEquals("234", String(part.data.readBytes()))
        // A start past the end of the 10-byte file is unsatisfiable, so the answer is 416.
        assertEquals(416, intercept(url, mapOf("Range" to "bytes=20-")).statusCode)
        // SVG is served as octet-stream rather than an image type. A path that climbs out of the
        // files folder gets an empty URL.
        assertEquals("application/octet-stream", intercept(bridge.localFileUrl("pic.svg")).mimeType)
        assertEquals("", bridge.localFileUrl("../shared_prefs/x.xml"))
    }

    @Test
    fun streamRoutesRefuseUnknownIdsNavigationsAndForeignOrigins() {
        File(activity.filesDir, "a.mp3").writeText("0123456789")
        val url = shell().localFileUrl("a.mp3")
        // An id the shell never issued gets 404. The same file requested as a main-frame
        // navigation gets 404, and a request from another origin gets 403.
        assertEquals(404, intercept("https://app.test/.brimevo/stream/00000000-0000-0000-0000-000000000000").statusCode)
        assertEquals(404, intercept(url, mainFrame = true).statusCode)
        assertEquals(403, intercept(url, mapOf("Origin" to "https://other.test")).statusCode)
    }

    @Test
    fun webSpeechAnswersVoicesSpeaksAndStops() {
        ShadowTextToSpeech.addVoice(Voice("en-us-x", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        shell()
        val port = shadowOf(view).getJavascriptInterface("WtaSpeechSynthesis") as WebViewCompat.MessagePort
        port.postMessage("""{"action":"voices"}""")
        looper.idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Exactly one speech event, the voice list, is posted once init succeeds. Its Locale.US
        // voice is reported with the lang en-US.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
        val voices = view.speechEvents().single().getJSONArray("voices")
        assertEquals("en-us-x", voices.getJSONObject(0).getString("name"))
        assertEquals("en-US", voices.getJSONObject(0).getString("lang"))

        port.postMessage("""{"action":"speak","id":"a","text":"hello world"}""")
        // runOneTask lets the speak request start. onRangeStart(6, 11) then marks "world", giving
        // charIndex 6 and charLength 11 − 6 = 5.
        looper.runOneTask()
        tts.utteranceProgressListener.onRangeStart("1", 6, 11, 0)
        looper.idle()
        val said = view.speechEvents().drop(1)
        assertEquals("hello world", tts.lastSpokenText)
        assertEquals(listOf("start", "end"), said.map { it.getString("event") }.filter { it != "boundary" })
        val boundary = said.single { it.getString("event") == "boundary" }
        assertEquals(6, boundary.getInt("charIndex"))
        assertEquals(5, boundary.getInt("charLength"))

        // Text of 32 768 characters is refused with text-too-long.
        port.postMessage(JSONObject().put("action", "speak").put("id", "b").put("text", "x".repeat(32_768)).toString())
        looper.idle()
        assertEquals("text-too-long", view.speechEvents().last().getString("error"))

        port.postMessage("""{"action":"speak","id":"c","text":"stop me"}""")
        looper.runOneTask()
        // Stopping c before it finishes stops the engine and posts no end event for c.
        port.postMessage("""{"action":"stop","id":"c"}""")
        looper.idle()
        assertTrue(tts.isStopped)
        assertFalse(view.speechEvents().any { it.optString("id") == "c" && it.getString("event") == "end" })
    }

    @Test
    fun notificationPermissionIsRequestedOnceWithItsCode() {
        // The request goes to the activity with POST_NOTIFICATIONS and request code 9001.
        shell().requestNotificationPermission()
        looper.idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(9001, asked.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }
}
