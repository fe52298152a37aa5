package unnamed

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The object the page reaches as the JavaScript interface [NAME]. Its methods run on the WebView's
 * bridge thread and hand the work to the jobs (OpenUrlJob, HttpRequestStreamJob,
 * NotificationPermissionJob) or publish a local file as a stream URL.
 */
class NativeBridge(
    val context: Context,
    private val webView: WebView,
    /** The default refuses private addresses; a run against a server on this machine hands its own. */
    private val client: OkHttpClient = defaultClient(),
    private val localDirectory: LocalDirectory = LocalDirectory(context.filesDir),
) {
    private val scope = CoroutineScope(SupervisorJob())

    fun allowedSchemes(): Set<String> = setOf("http", "https", "mailto", "tel")

    /** On the main thread: the WebView and the routes of its current page, or null without a page. */
    internal fun resolvePage(): ViewPage? {
        val url = webView.url ?: return null
        return WebViewStreamRoutes.findPage(webView, url)?.let { ViewPage(webView, it) }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        scope.launch(Dispatchers.Main) { OpenUrlJob(url, this@NativeBridge).run() }
    }

    /** Sends the request that [requestJson] describes; the result reaches `window.__wtaNativeCallback(callbackId, result)`. */
    @JavascriptInterface
    fun httpRequest(requestJson: String, callbackId: String) {
        // The page current at the call is pinned, so a result never reaches a later document.
        val page = WebViewStreamRoutes.getPage(webView)
        val job = HttpRequestStreamJob(page?.let { webView }, page, Transfer(), this, requestJson, callbackId)
        scope.launch(Dispatchers.IO) { job.run() }
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        val activity = context as? Activity ?: return
        scope.launch(Dispatchers.Main) { NotificationPermissionJob(activity).run() }
    }

    /** Publishes [path] of the app's local directory as a stream URL served with Range support; "" when it cannot be. */
    @JavascriptInterface
    fun localFileUrl(path: String): String {
        val file = localDirectory.file(path) ?: return ""
        val page = WebViewStreamRoutes.getPage(webView) ?: return ""
        // A document without an http(s) origin uses the virtual origin, and its requests carry Origin "null".
        val opaque = page.document != page.origin
        return page.createRoute(false, key = file.path) { request ->
            ResourceResponder.buildResponse(file, request, allowOpaqueOrigin = opaque)
        } ?: ""
    }

    companion object {
        const val NAME = "NativeBridge"

        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .dns(PrivateAddressDns())
            // Literal addresses skip DNS: every hop's connected address is checked as well.
            .addNetworkInterceptor { chain ->
                val address = chain.connection()?.route()?.socketAddress?.address
                if (address != null && isPrivateAddress(address)) throw IOException("Blocked private address ${address.hostAddress}")
                chain.proceed(chain.request())
            }
            .build()

        fun isPrivateAddress(address: InetAddress): Boolean =
            address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress ||
                // IPv6 unique local addresses, fc00::/7
                (address is Inet6Address && address.address[0].toInt() and 0xFE == 0xFC)

        /**
         * Sends the request of [requestJson] ({url, method, headers, body}; a relative url is resolved
         * against [callerUrl]) with the owner's client and hands the response to [handle], whose
         * answer is returned; failures come back as [errorResponse].
         */
        fun callNative(
            owner: NativeBridge,
            requestJson: String,
            closer: (Call) -> Unit,
            callerUrl: String,
            handle: (HttpExchange) -> String,
        ): String {
            val request = try {
                val json = JSONObject(requestJson)
                val raw = json.optString("url")
                val url = callerUrl.toHttpUrlOrNull()?.resolve(raw) ?: raw.toHttpUrlOrNull()
                    ?: return errorResponse(owner, "BAD_URL", "Only http and https URLs can be requested")
                val method = json.optString("method", "GET").uppercase()
                val headers = json.optJSONObject("headers")?.let { h -> h.keys().asSequence().associateWith { h.getString(it) } }.orEmpty()
                val body = json.optString("body").takeIf { !json.isNull("body") || method in setOf("POST", "PUT", "PATCH") }
                    ?.toRequestBody(headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.toMediaTypeOrNull())
                Request.Builder().url(url).headers(headers.toHeaders()).method(method, body).build()
            } catch (e: Exception) {
                return errorResponse(owner, "BAD_REQUEST", e.message ?: "Invalid request")
            }
            val call = owner.client.newCall(request)
            closer(call)
            val response = try {
                call.execute()
            } catch (e: IOException) {
                return errorResponse(owner, if (call.isCanceled()) "CANCELLED" else "NETWORK", e.message ?: "Request failed")
            }
            return try {
                handle(HttpExchange(response))
            } catch (e: Exception) {
                response.close()
                errorResponse(owner, "FAILED", e.message ?: "Response failed")
            }
        }

        /** The JSON the page receives for a response: ok, status, statusText, url and headers. */
        fun createResponseJson(owner: NativeBridge, exchange: HttpExchange): JSONObject {
            val headers = JSONObject()
            exchange.headers.names().forEach { headers.put(it, exchange.headers.values(it).joinToString(", ")) }
            return JSONObject()
                .put("ok", exchange.code in 200..299)
                .put("status", exchange.code)
                .put("statusText", exchange.message)
                .put("url", exchange.url)
                .put("headers", headers)
        }

        fun errorResponse(owner: NativeBridge, code: String, message: String): String =
            JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message)).toString()
    }
}
