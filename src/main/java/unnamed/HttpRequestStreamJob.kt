package unnamed

import android.webkit.WebResourceResponse
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one streaming HTTP request for [NativeBridge]. The response body is published on the page
 * as a stream URL, and the result is then handed to the page on the main thread.
 */
internal class HttpRequestStreamJob(
    private val initialView: WebView?,
    private val initialPage: PageRoutes?,
    private val transfer: Transfer,
    private val owner: NativeBridge,
    private val requestJson: String,
    private val callbackId: String
) {

    suspend fun run() {
      // Use the view and page we started with; without them, look them up on the main thread.
      val pinned = if (initialView != null && initialPage != null) {
          ViewPage(initialView, initialPage)
      } else {
          withContext(Dispatchers.Main) { owner.resolvePage() }
      }
      // No view and page are available, so nothing has been tracked or published yet and there is
      // nothing to release.
      pinned ?: return
      val view = pinned.view
      val page = pinned.page

      // Without a tracked call no request is sent.
      val call = page.trackCall(transfer) ?: return

      var streamUrl: String? = null
      // Set only once finishStream reports that the page took the result; the finally block
      // decides on cleanup from it.
      var delivered = false
      try {
        // Returns JSON describing the HTTP response; a readable body is published as a stream URL.
        val js = NativeBridge.callNative(
          owner,
          requestJson,
          transferCloser(transfer),
          page.callerUrl
        ) { exchange ->
          val json = NativeBridge.createResponseJson(owner, exchange)
          val body = exchange.body
          // A body is streamed only when there is one to read: not on HEAD and not on 204, 205 or 304.
          if (body != null && body.size() != 0L && exchange.request.method != "HEAD" &&
            exchange.code !in listOf(204, 205, 304)
          ) {
            val headers = HeaderMap()
            // The body goes out as opaque bytes, and these headers keep the WebView from caching
            // it, sniffing its type or running it as a page.
            headers.put("Cache-Control", "no-store")
            headers.put("X-Content-Type-Options", "nosniff")
            headers.put("Content-Security-Policy", "sandbox; default-src 'none'")
            // Only a known length is advertised.
            val len = body.size()
            if (len >= 0) headers.put("Content-Length", len.toString())
            val sealed = headers.seal()
            // The body is always served as an opaque 200; the real status travels in the JSON.
            val url = page.createRoute(true, onClose = { closeBoth(transfer, exchange) }) { _ ->
              WebResourceResponse("application/octet-stream", null, 200, "OK", sealed, body.open())
            }
            // Stored before the null check and the later steps, so a failure anywhere after
            // publishing still closes the URL in finally.
            streamUrl = url
            if (url == null) {
              // No stream was opened, so onClose will never run and the response must be closed
              // here.
              exchange.close()
              return@callNative NativeBridge.errorResponse(owner, "BUSY", "The response could not be transferred")
            }
            json.put("streamUrl", url)
          } else {
            // Nothing will read the body, so the response is released at once.
            exchange.close()
          }
          json.toString()
        }
        withContext(Dispatchers.Main) {
          delivered = finishStream(transfer, owner, view, page, callbackId, js)
        }
      } finally {
        // The call is closed whether or not the result was delivered.
        call.close()
        // Unless the result reached the page, release the transfer and any published stream.
        if (!delivered) {
          transfer.close()
          streamUrl?.let(page::closeUrl)
        }
      }
    }

    internal companion object {
        // Closes the transfer together with the HTTP response once the stream is done.
        private fun closeBoth(transfer: Transfer, exchange: HttpExchange) {
              transfer.close()
              exchange.close()
            }

    }
}
