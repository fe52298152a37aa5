/*
 * Serves stream and file bodies to a WebView by intercepting requests whose path is PATH followed
 * by a lowercase UUID. Each WebView owns one PageRoutes, built from the caller URL by findPage or
 * attachPage and closed when replaced or destroyed. interceptRequest checks the frame, method,
 * Origin header and URL origin before handing the id to that page. A page mints URLs with
 * createRoute, and serveRoute opens the route and wraps its body in a CancellableStream, so
 * closeUrl or close can cut the body off later. Cleanup callbacks run outside both locks, moved
 * off the main thread when called there.
 */
package unnamed

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 内置 WebView 的虚拟源流路由。
 *
 * 无法解析出真实源的页面回退到保留虚拟源 `https://brimevo-stream.invalid`，
 * 流请求的 Origin 必须与调用方文档一致。
 */
internal object WebViewStreamRoutes {

    private const val VIRTUAL_ORIGIN = "https://brimevo-stream.invalid"
    private const val PATH = "/.brimevo/stream/"
    /**
     * A one-shot route that no request claims within 30 s of createRoute is released by a
     * main-thread timer, which also runs its close callback.
     */
    private const val CLAIM_TIMEOUT_MS = 30_000L
    private const val MAX_FILE_URLS = 128
    /**
     * Per-page caps: 128 keyed file routes and 32 unclaimed one-shot routes; createRoute returns
     * null past either cap.
     */
    private const val MAX_WAITING_STREAMS = 32
    /**
     * Matches UUID text in the lowercase form UUID.randomUUID().toString() produces, so only ids
     * shaped like issued ones reach a page.
     */
    private val routeId = Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
    /**
     * Guards pages and destroyed; each PageRoutes has its own lock, and page close runs only after
     * this lock is released.
     */
    private val lock = Any()
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Weak keys drop entries once a WebView is collected; destroyed keeps a marker so a destroyed
     * WebView is never given a new page.
     */
    private val pages = WeakHashMap<WebView, PageRoutes>()
    private val destroyed = WeakHashMap<WebView, Boolean>()

    fun createResponse(
        status: Int,
        reason: String,
        headers: Map<String, String> = emptyMap(),
    ): WebResourceResponse {
        return WebResourceResponse(
            "application/octet-stream",
            null,
            status,
            reason,
            headers,
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    private fun createPage(callerUrl: String): PageRoutes {
        val document = stripFragment(callerUrl)
        val origin = originOf(callerUrl) ?: VIRTUAL_ORIGIN
        return PageRoutes(callerUrl, document, origin)
    }

    // 返回 URL 的源（去掉用户信息、路径、查询与片段），无法解析时返回 null。
    private fun originOf(url: String): String? {
        val origin = try {
            url.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            null
        }
        return origin?.run {
            newBuilder()
                .username("")
                .password("")
                .encodedPath("/")
                .query(null)
                .fragment(null)
                .build()
        }?.toString()?.removeSuffix("/")
    }

    /**
     * For http(s) URLs this yields the origin, so pages on the same origin share a document value;
     * other schemes keep their path and query and lose only the fragment.
     */
    private fun stripFragment(url: String): String =
        originOf(url) ?: Uri.parse(url).buildUpon().fragment(null).build().toString()

    fun getPage(webView: WebView): PageRoutes? = synchronized(lock) {
        pages[webView]
    }

    /**
     * Creates the page on first use, but returns null if the stored page was built for another
     * document or the WebView is marked destroyed.
     */
    fun findPage(webView: WebView, callerUrl: String): PageRoutes? = synchronized(lock) {
        if (destroyed.containsKey(webView)) return null
        val page = pages.getOrPut(webView) { createPage(callerUrl) }
        page.takeIf { it.document == stripFragment(callerUrl) }
    }

    /**
     * Always replaces the page; the old one is closed after the lock is released, so its cleanup
     * never runs while holding the global lock.
     */
    fun attachPage(webView: WebView, callerUrl: String) {
        val oldPage = synchronized(lock) {
            if (destroyed.containsKey(webView)) return
            pages.put(webView, createPage(callerUrl))
        }
        oldPage?.close()
    }

    fun interceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        val rawPath = uri.encodedPath.orEmpty()
        // Null lets the WebView load the request itself; only well-formed stream URLs get an
        // answer here.
        if (!rawPath.startsWith(PATH)) return null
        val id = rawPath.removePrefix(PATH)
        if (!routeId.matches(id)) return null
        if (request.isForMainFrame || (request.method != "GET" && request.method != "HEAD")) {
            return createResponse(404, "Not Found")
        }
        val page = synchronized(lock) { pages[webView] } ?: return createResponse(404, "Not Found")
        val requestOrigin = request.requestHeaders?.entries?.firstOrNull {
            it.key.equals("Origin", ignoreCase = true)
        }?.value
        // A sent Origin must equal the document's origin; a document without an http(s) origin
        // must send the literal "null". A missing header passes this check.
        if (requestOrigin != null && requestOrigin != (originOf(page.document) ?: "null")) {
            return createResponse(403, "Forbidden")
        }
        // The URL's origin must match the page's, so a URL on the virtual origin is not served to
        // a page with a real origin, or the reverse.
        if (originOf(uri.toString()) != page.origin) return createResponse(404, "Not Found")
        return page.serveRoute(id, request) ?: createResponse(404, "Not Found")
    }

    fun onWebViewDestroyed(webView: WebView) {
        val page = synchronized(lock) {
            // The marker outlives the removed page, so later findPage and attachPage calls do
            // nothing for this WebView.
            destroyed[webView] = true
            pages.remove(webView)
        }
        page?.close()
    }

    fun isCurrentPage(webView: WebView, page: PageRoutes): Boolean = synchronized(lock) {
        pages[webView] === page
    }

    class PageRoutes(
        val callerUrl: String,
        val document: String,
        val origin: String,
    ) : Closeable {
        private val lock = Any()
        /**
         * Every unclaimed route lives in routes, and keyed file routes stay there for reuse; a
         * one-shot route moves to claiming while it opens. streams maps each live body to its
         * route id.
         */
        private val routes = linkedMapOf<String, Route>()
        private val claiming = linkedMapOf<String, Route>()
        private val fileRoutes = linkedMapOf<Any, Route>()
        private val callCleanups = linkedSetOf<Closeable>()
        private val streams = linkedMapOf<CancellableStream, String>()
        private var closed = false

        /** 注册文件或单次流并返回其地址；已关闭或超出上限时返回 null。 */
        fun createRoute(oneShot: Boolean, key: Any? = null, onClose: () -> Unit = {}, open: (WebResourceRequest) -> WebResourceResponse?): String? = synchronized(lock) {
            // Null when closed or when a file route has no key; a known key swaps the handler and
            // returns the existing URL.
            if (closed || (!oneShot && key == null)) return@synchronized null
            val existingFileRoute = if (oneShot) null else fileRoutes[key]
            if (existingFileRoute != null) {
                existingFileRoute.open = open
                return buildUrl(existingFileRoute.id)
            }
            // File routes are all in routes, so the difference counts waiting one-shot routes; for
            // example, 40 routes with 10 file routes means 30 waiting.
            val waiting = routes.size - fileRoutes.size
            if ((oneShot && waiting >= MAX_WAITING_STREAMS) || (!oneShot && fileRoutes.size >= MAX_FILE_URLS)) return@synchronized null
            val id = UUID.randomUUID().toString()
            val expiry = if (oneShot) Runnable { releaseRouteById(id) } else null
            val route = Route(id, oneShot, key, open, onClose, expiry)
            routes[id] = route
            if (!oneShot && key != null) fileRoutes[key] = route
            if (expiry != null) mainHandler.postDelayed(expiry, CLAIM_TIMEOUT_MS)
            buildUrl(id)
        }

        private fun buildUrl(id: String): String = "$origin$PATH$id"

        private fun releaseRouteById(id: String) {
            val route = synchronized(lock) { removeRoute(id) }
            if (route != null) dispatchCleanup(emptyList(), listOf(route))
        }

        /**
         * Removes the fileRoutes entry only if it still points to this route.
         */
        private fun removeRoute(id: String): Route? {
            val route = routes.remove(id) ?: claiming.remove(id)
            if (route?.key != null) fileRoutes.remove(route.key, route)
            return route
        }

        fun serveRoute(id: String, request: WebResourceRequest): WebResourceResponse? {
            val streamRoute = synchronized(lock) {
                val route = routes[id] ?: return null
                // 单次路由只接受 GET，被领取后移入 claiming。
                if (route.oneShot) {
                    if (request.method != "GET") return null
                    routes.remove(id)
                    claiming[id] = route
                }
                route
            }
            // The route is claimed, so its expiry timer is cancelled; file routes have none.
            streamRoute.expiration?.let(mainHandler::removeCallbacks)
            val response = try {
                streamRoute.open(request)
            } catch (error: Exception) {
                if (streamRoute.oneShot) releaseRouteById(id)
                AppLogger.v(TAG, "Could not open a WebView stream", error)
                return createResponse(500, "Stream unavailable")
            }
            // With no response or no body, a one-shot route is released, running its close
            // callback; a null result becomes 404 in interceptRequest.
            val source = response?.data ?: run {
                if (streamRoute.oneShot) releaseRouteById(id)
                return response
            }
            // 单次路由的关闭回调交给流，只在取消时执行。
            val stream = CancellableStream(
                source,
                streamRoute.close.takeIf { streamRoute.oneShot },
            ) { closedStream ->
                synchronized(lock) { streams.remove(closedStream) }
            }
            // Rechecked after open, because closeUrl or close may have removed the route
            // meanwhile; a rejected stream is closed without onCancel and the request gets 404. An
            // accepted one-shot route leaves claiming here, so its close callback runs only
            // through cancel.
            val accepted = synchronized(lock) {
                val current = if (streamRoute.oneShot) claiming.remove(id) else routes[id]
                if (closed || current !== streamRoute) false else {
                    streams[stream] = id
                    true
                }
            }
            if (!accepted) {
                closeSilently(stream)
                return null
            }
            response.setData(stream)
            return response
        }

        fun closeUrl(url: String) {
            val path = Uri.parse(url).encodedPath.orEmpty().removePrefix(PATH)
            if (originOf(url) != origin || !routeId.matches(path)) return
            val (route, activeStreams) = synchronized(lock) {
                val removed = removeRoute(path)
                // Matching streams stay in the map until cancel closes them and onClosed removes
                // them.
                val matchingStreams = streams.filterValues { it == path }.keys.toList()
                removed to matchingStreams
            }
            dispatchCleanup(activeStreams, listOfNotNull(route))
        }

        /**
         * Registers a Closeable to run when the page closes; the returned handle unregisters it,
         * and null means the page is already closed.
         */
        fun trackCall(cleanup: Closeable): Closeable? = synchronized(lock) {
            if (closed) return null else callCleanups.add(cleanup)
            Closeable { synchronized(lock) { callCleanups.remove(cleanup) } }
        }

        /**
         * Runs once: state is snapshotted and cleared under the lock, then tracked calls are
         * closed before routes and streams are cleaned up.
         */
        override fun close() {
            val (routeList, activeStreams, cleanups) = synchronized(lock) {
                if (closed) return
                closed = true
                val routeList = claiming.values + routes.values
                val cleanups = callCleanups.toList()
                val activeStreams = streams.keys.toList()
                routes.clear(); claiming.clear(); fileRoutes.clear(); callCleanups.clear(); streams.clear()
                Triple(routeList, activeStreams, cleanups)
            }
            cleanups.forEach(::closeSilently)
            dispatchCleanup(activeStreams, routeList)
        }
    }

    data class Route(
        val id: String,
        val oneShot: Boolean,
        val key: Any?,
        @Volatile var open: (WebResourceRequest) -> WebResourceResponse?,
        val close: () -> Unit,
        val expiration: Runnable?,
    )

    /**
     * Passes reads through to the source; close and cancel add callbacks that report closing.
     */
    class CancellableStream(
        source: InputStream,
        private val onCancel: (() -> Unit)?,
        private val onClosed: (CancellableStream) -> Unit,
    ) : FilterInputStream(source) {
        private val closed = AtomicBoolean()

        override fun close() {
            // The compare-and-set lets only the first close proceed, and onClosed runs even if
            // closing the source throws.
            if (!closed.compareAndSet(false, true)) return
            try {
                super.close()
            } finally {
                onClosed(this)
            }
        }

        fun cancel() {
            // Errors from the cancel callback are logged, and the stream is still closed after it.
            onCancel?.let { callback -> closeSilently(Closeable { callback() }) }
            closeSilently(this)
        }
    }

    private fun dispatchCleanup(streams: List<CancellableStream>, immediate: List<Route>) {
        // 移除延迟到期 Runnable 并执行关闭回调；在主线程上调用时转到 IO 线程执行，否则直接执行。
        if (streams.isEmpty() && immediate.isEmpty()) return
        val cleanup = Runnable {
            immediate.forEach { route ->
                route.expiration?.let(mainHandler::removeCallbacks)
                closeSilently(Closeable { route.close() })
            }
            streams.forEach { it.cancel() }
        }
        // Callbacks and stream closes may block, so from the main thread they are dispatched to
        // Dispatchers.IO; other threads run them inline.
        if (Looper.myLooper() == Looper.getMainLooper()) Dispatchers.IO.dispatch(EmptyCoroutineContext, cleanup)
        else cleanup.run()
    }

    /**
     * Only Exception subclasses are caught and logged; other Throwables propagate.
     */
    private fun closeSilently(closeable: Closeable) {
        try {
            closeable.close()
        } catch (error: Exception) {
            AppLogger.v(TAG, "Could not close a WebView stream", error)
        }
    }

}

private const val TAG = "WebViewStreamRoutes"
