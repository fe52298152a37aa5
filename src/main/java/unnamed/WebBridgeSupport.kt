package unnamed

import android.webkit.WebView
import java.io.Closeable
import java.io.InputStream
import okhttp3.Call
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** One HTTP transfer of the bridge; closing it cancels the call in flight. */
class Transfer : Closeable {
    @Volatile private var call: Call? = null
    @Volatile var closed = false
        private set

    fun attach(call: Call) {
        this.call = call
        if (closed) call.cancel()
    }

    override fun close() {
        closed = true
        call?.cancel()
    }
}

/** Binds the call that callNative starts to [transfer], so closing the transfer cancels it. */
fun transferCloser(transfer: Transfer): (Call) -> Unit = transfer::attach

/** A received HTTP response as the bridge's jobs read it. */
class HttpExchange(private val response: Response) : Closeable {
    val request: Request get() = response.request
    val code: Int get() = response.code
    val message: String get() = response.message
    val url: String get() = response.request.url.toString()
    val headers: Headers get() = response.headers
    val body: Body? = response.body.let(::Body)

    class Body(private val body: okhttp3.ResponseBody) {
        /** The length in bytes, -1 when unknown. */
        fun size(): Long = body.contentLength()
        fun open(): InputStream = body.byteStream()
    }

    override fun close() = response.close()
}

/** Response headers collected one by one and sealed into a read-only map. */
class HeaderMap {
    private val values = LinkedHashMap<String, String>()
    fun put(name: String, value: String) { values[name] = value }
    fun seal(): Map<String, String> = java.util.Collections.unmodifiableMap(LinkedHashMap(values))
}

/** The routes of a WebView's page, as the jobs name them. */
internal typealias PageRoutes = WebViewStreamRoutes.PageRoutes

internal data class ViewPage(val view: WebView, val page: PageRoutes)

/**
 * On the main thread: hands [js] (a JSON result) to the page's `window.__wtaNativeCallback(callbackId, result)`
 * when [page] is still [view]'s current page and the transfer is open; false otherwise.
 */
internal fun finishStream(transfer: Transfer, owner: NativeBridge, view: WebView, page: PageRoutes, callbackId: String, js: String): Boolean {
    if (transfer.closed || !WebViewStreamRoutes.isCurrentPage(view, page)) return false
    view.evaluateJavascript(
        "window.__wtaNativeCallback&&window.__wtaNativeCallback(${JSONObject.quote(callbackId)},$js)",
        null,
    )
    return true
}
