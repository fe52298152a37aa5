/*
 * Downloads an HTTP resource as an InputStream that survives dropped connections and slow
 * transfers. download follows redirects itself and retries the header phase, then hands the
 * Attempt to ResumableInputStream. That stream counts delivered bytes. On a retryable failure it
 * reopens from the start when nothing has been read, or otherwise with a Range and If-Range
 * request whose response must match the first Representation. While reading it measures throughput
 * in windows and may swap its source for a RangeDownloadStream fed with range calls. download and
 * the stream share one MAX_RECOVERIES budget, and all timing goes through the injected nanoTime
 * and pause.
 */
package com.brimevo.util

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * cookieFor supplies a Cookie header per request, statusError builds the message for a
 * non-redirect status, and transferError is the message for every other failure raised here.
 * nanoTime and pause are the only clock and sleep used, so replacing them controls all windows,
 * logs and back-off.
 */
class ResilientDownloader(
    private val client: OkHttpClient = defaultClient,
    private val cookieFor: (HttpUrl) -> String? = { url -> null },
    private val statusError: (Int) -> String = { code -> "HTTP $code" },
    private val transferError: String = "Download failed",
    private val log: (String) -> Unit = {},
    private val policy: Policy = Policy(),
    private val nanoTime: () -> Long = System::nanoTime,
    private val pause: (Long) -> Unit = Thread::sleep,
) {

    // The first throughput window lasts firstWindowMs and later ones slowWindowMs. Parallel ranges
    // are tried only below slowBytesPerSecond with at least minRemaining bytes left.
    // firstPartBytes, partBytes and rangeHandoffAfterMs go unchanged to RangeDownloadStream, and
    // rangeStartupMs bounds the wait for its first bytes.
    data class Policy(
        val firstWindowMs: Long = 1_500,
        val slowWindowMs: Long = 10_000,
        val slowBytesPerSecond: Long = 512 * 1024,
        val minRemaining: Long = 8L * 1024 * 1024,
        val firstPartBytes: Int = 64 * 1024,
        val partBytes: Int = 512 * 1024,
        val rangeStartupMs: Long = 7_000,
        val rangeHandoffAfterMs: Long = 1_500,
    )

    // Retries the header phase at most MAX_RECOVERIES times, pausing 1 s and then 2 s. The count
    // used here is handed to the stream, so a download that needed one retry leaves the stream
    // only one more recovery.
    fun download(rawUrl: String, userAgent: String, referrer: String?): ResumableInputStream {
        val url = try {
            rawUrl.toHttpUrl()
        } catch (error: IllegalArgumentException) {
            null
        }?.takeIf { hasNoCredentials(it) } ?: throw IOException(transferError)
        var recoveries = 0
        while (true) {
            try {
                // After the first failure the request goes through a one-shot client with its own
                // empty pool, so the retry cannot reuse a pooled connection.
                val attempt = fetchWithRedirects(url, userAgent, referrer, isRecovery = recoveries > 0)
                return ResumableInputStream(url, userAgent, referrer, attempt, recoveries)
            } catch (error: IOException) {
                // Error statuses, bad redirects and TLS failures propagate immediately; retryable
                // errors are rethrown once the budget is spent.
                if (!error.isRetryableFailure() || recoveries == MAX_RECOVERIES) throw error
                recoveries++
                pause(recoveries * 1_000L)
            }
        }
    }

    // active is the attempt last used and source the stream read from. In parallel mode source is
    // a RangeDownloadStream, while active still names the attempt that was closed before it.
    inner class ResumableInputStream(
        private val originalUrl: HttpUrl,
        private val userAgent: String,
        private val originalReferrer: String?,
        initial: Attempt,
        private var recoveries: Int,
    ) : InputStream() {
        /**
         * The first response's size, type, tag and encoding; every later response is checked
         * against it.
         */
        private val original = initial.representation()
        private var active = initial
        /**
         * If the body cannot be opened, the attempt is closed here because the caller never
         * receives a stream to close.
         */
        private var source: InputStream = try {
            initial.openBody()
        } catch (error: IOException) {
            initial.close()
            throw error
        }
        private var delivered = 0L
        private var closed = false
        private val oneByte = ByteArray(1)
        /**
         * window, bytes and windowInputNanos describe the throughput window used to judge
         * slowness; sampleWindow and sampleBytes belong to the separate once-a-second log sample.
         */
        private var window: Long
        private var firstWindow = true
        private var bytes = 0L
        private var parallel = false
        private var triedParallel = false
        private var restartedParallel = false
        /**
         * inputNanos is time spent inside read, and consumerNanos is time between reads spent by
         * the caller; lastReadEnd joins the two.
         */
        private var inputNanos = 0L
        private var consumerNanos = 0L
        private var lastReadEnd: Long
        private var sampleWindow: Long
        private var sampleBytes = 0L
        private var windowInputNanos = 0L
        private var firstRead = false

        init {
            val now = nanoTime()
            window = now
            lastReadEnd = now
            sampleWindow = now
        }

        val mime: String get() = original.mime

        val totalSize: Long get() = original.size

        /**
         * Goes through the array overload so single-byte reads share its accounting and recovery.
         */
        override fun read(): Int {
            val count = read(oneByte, 0, 1)
            if (count < 0) return -1
            return oneByte[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // Written as offset > size - length so that a huge length cannot overflow the sum.
            if (offset < 0 || length < 0 || offset > buffer.size - length) throw IndexOutOfBoundsException()
            if (length == 0) return 0
            if (closed) {
                throw IOException(transferError)
            }
            val start = nanoTime()
            // The gap since the previous read ended counts as consumer time; for the first read it
            // is measured from construction.
            consumerNanos += start - lastReadEnd
            return try {
                readChunk(buffer, offset, length)
            } finally {
                // Runs in finally so failed reads still count as input time.
                lastReadEnd = nanoTime()
                inputNanos += lastReadEnd - start
            }
        }

        /**
         * Loops through recover until a read succeeds, true end of data is reached, or recover
         * throws. After recovery the same buffer is read from the new source, which starts at
         * delivered, so no byte is delivered twice.
         */
        private fun readChunk(buffer: ByteArray, offset: Int, length: Int): Int {
            while (true) {
                val count = try {
                    val inputStart = nanoTime()
                    val result = source.read(buffer, offset, length)
                    // Only time blocked in the source counts toward the window's input share,
                    // which sampleWindow uses to tell a slow network from a slow caller.
                    windowInputNanos += nanoTime() - inputStart
                    result
                } catch (error: IOException) {
                    recover(error)
                    continue
                }
                if (count < 0) {
                    // End of data is accepted only when the size is unknown (-1) or exactly
                    // reached. A body that stops at 700 of 1000 bytes is treated as a dropped
                    // connection and resumed at 700.
                    if (totalSize < 0 || delivered == totalSize) return -1
                    recover(EOFException())
                    continue
                }
                // More bytes than the declared size are thrown directly, not through recover, so
                // they end the download.
                if (totalSize >= 0 && count > totalSize - delivered) {
                    throw DownloadException(transferError)
                }
                // Logs once per stream the wait from the start of the current window to the first
                // delivered byte.
                if (!firstRead) {
                    log("first-byte host=${active.url.host} protocol=${active.response.protocol} bodyWaitMs=${(nanoTime() - window).ms()}")
                    firstRead = true
                }
                delivered += count
                sampleWindow(count)
                return count
            }
        }

        override fun close() {
            if (closed) return
            closed = true
            closeActive()
            log("finished host=${active.url.host} bytes=$delivered total=$totalSize recoveries=$recoveries inputMs=${inputNanos.ms()} consumerMs=${consumerNanos.ms()}")
        }

        /**
         * Replaces a failed source. With zero bytes delivered it refetches the original URL and
         * requires an identical Representation. Otherwise it requests from delivered to the end
         * and checks the reply with verifyRange. Each replacement that fails retryably costs
         * another recovery and a longer pause.
         */
        private fun recover(cause: IOException) {
            // Gives up when a non-parallel call was canceled, when the error is not retryable even
            // as a body failure, or when bytes were delivered but resuming is impossible: no
            // strong tag, or a size that is unknown or already reached. With size -1 and 500
            // delivered, -1 <= 500, so the error is rethrown.
            if (
                !parallel && active.call.isCanceled() ||
                !cause.isRetryableFailure(retryableBody = true) ||
                delivered != 0L && (original.tag == null || totalSize <= delivered)
            ) throw cause
            // The first failure of a parallel source that is not a DownloadException allows one
            // more parallel try after a short first window.
            if (parallel && !restartedParallel && cause !is DownloadException) {
                restartedParallel = true
                triedParallel = false
                firstWindow = true
            }
            var pending = cause
            while (true) {
                // The budget includes recoveries made by download, and the last error seen is the
                // one thrown.
                if (recoveries >= MAX_RECOVERIES) throw pending
                recoveries++
                closeActive()
                log("recover host=${active.url.host} offset=$delivered attempt=$recoveries reason=${pending.javaClass.simpleName}")
                pause(recoveries * 1_000L)
                var replacement: Attempt? = null
                try {
                    // Resumes use the final URL and referrer of the last attempt, so redirects are
                    // not followed again.
                    replacement = if (delivered == 0L) {
                        fetchWithRedirects(
                            originalUrl,
                            userAgent,
                            originalReferrer,
                            isRecovery = true,
                        )
                    } else {
                        executeTraced(
                            rangeRequest(
                                active.url,
                                active.referrer,
                                delivered,
                                null,
                                newOneShotClient(),
                            ),
                            active.referrer,
                            traceFailure = true,
                        )
                    }
                    // Restarting from zero must give the same size, type, strong tag and encoding.
                    // A mismatch is a DownloadException, which the check below does not retry.
                    if (delivered == 0L) {
                        if (replacement.representation() != original) throw DownloadException(transferError)
                    } else {
                        replacement.verifyRange(delivered, totalSize - 1)
                    }
                    val stream = replacement.openBody()
                    switchSource(replacement, stream)
                    // A fresh window starts so the outage is not judged as slow transfer.
                    window = nanoTime()
                    bytes = 0
                    windowInputNanos = 0
                    return
                } catch (error: IOException) {
                    pending = error
                }
                // If execute itself threw, replacement is still null and there is nothing to
                // close.
                replacement?.close()
                // Checks without retryableBody, so only network-style failures loop; status and
                // verification errors end the download.
                if (!pending.isRetryableFailure(retryableBody = false)) {
                    throw pending
                }
            }
        }

        /**
         * Fills target from offset to its end with exactly the requested range and reports each
         * chunk through accepted. Ending early is an EOFException, which startParallel's retry
         * predicate allows. One extra byte is a DownloadException, which that predicate refuses.
         * use closes the attempt on every path.
         */
        private fun fetchRange(
            call: Call,
            referrer: String?,
            start: Long,
            end: Long,
            target: ByteArray,
            offset: Int,
            accepted: (Int) -> Unit,
        ) {
            executeTraced(call, referrer, traceFailure = false).use { attempt ->
                attempt.verifyRange(start, end)
                val stream = attempt.body.byteStream()
                var filled = offset
                while (filled < target.size) {
                    val count = stream.read(target, filled, target.size - filled)
                    if (count < 0) throw EOFException()
                    filled += count
                    accepted(count)
                }
                if (stream.read() >= 0) throw DownloadException(transferError)
            }
        }

        /**
         * Leaves parallel mode because the replacement is a single response.
         */
        private fun switchSource(attempt: Attempt, stream: InputStream) {
            closeActive()
            active = attempt
            source = stream
            parallel = false
        }

        // Logs throughput once a second and switches to parallel ranges when a window stays slow.
        private fun sampleWindow(count: Int) {
            val finishedAt = nanoTime()
            bytes += count
            if ((finishedAt - sampleWindow).ms() >= 1_000) {
                log("sample host=${active.url.host} bytes=$delivered delta=${delivered - sampleBytes} ms=${(finishedAt - sampleWindow).ms()} inputMs=${inputNanos.ms()} consumerMs=${consumerNanos.ms()}")
                sampleWindow = finishedAt
                sampleBytes = delivered
            }
            val elapsed = (finishedAt - window).ms()
            // By default the first window is 1.5 s and later ones 10 s.
            val required = if (firstWindow) policy.firstWindowMs else policy.slowWindowMs
            if (elapsed < required) return
            firstWindow = false
            // Example: 3 MiB in 10000 ms gives 3145728 × 1000 / 10000 ≈ 314573 B/s, below the
            // default 524288 B/s.
            val rate = bytes * 1_000.0 / elapsed
            val remaining = totalSize - delivered
            // True when at least half the window was spent blocked in the source, so a slow caller
            // does not trigger parallel fetching.
            val inputWasMostOfWindow = windowInputNanos >= (finishedAt - window) / 2
            // Besides the rate test, this requires https, a strong tag for If-Range and enough
            // remaining bytes. With unknown size, remaining is negative and never reaches
            // minRemaining. Parallel is tried once unless recover allows it again.
            if (
                !triedParallel &&
                active.url.isHttps &&
                original.tag != null &&
                !active.response.header("Accept-Ranges").equals("none", ignoreCase = true) &&
                remaining >= policy.minRemaining &&
                rate < policy.slowBytesPerSecond &&
                inputWasMostOfWindow
            ) {
                triedParallel = true
                startParallel()
            }
            // Every completed window resets its counters, whether or not parallel mode started.
            window = nanoTime()
            bytes = 0
            windowInputNanos = 0
        }

        /**
         * Tries to move the rest of the body to a RangeDownloadStream whose calls come from the
         * factory below and whose parts are read by fetchRange. The current source stays in use
         * unless the new stream yields bytes within rangeStartupMs.
         */
        private fun startParallel() {
            // Copied into locals so the lambdas keep this URL and referrer after active is
            // replaced.
            val requestUrl = active.url
            val requestReferrer = active.referrer
            val streamStart = delivered
            val streamEnd = totalSize
            val initial = policy.firstPartBytes
            val part = policy.partBytes
            val handoff = policy.rangeHandoffAfterMs
            val stream = RangeDownloadStream.tryOpen(
                streamStart,
                streamEnd,
                initial,
                part,
                handoff,
                nanoTime,
                { pool: ConnectionPool?, start: Long, end: Long ->
                    val builder = client.newBuilder()
                    // Range calls get at most 8 s to connect and at most 8 s between reads. They
                    // use the given pool, or one that keeps no idle connections.
                    builder.connectTimeout(8L, TimeUnit.SECONDS)
                    builder.readTimeout(minOf(client.readTimeoutMillis, 8000).toLong(), TimeUnit.MILLISECONDS)
                    builder.connectionPool(pool ?: ConnectionPool(0, 1L, TimeUnit.SECONDS))
                    rangeRequest(requestUrl, requestReferrer, start, end, builder.build())
                },
                { call: Call, start: Long, end: Long, buffer: ByteArray, offset: Int, accepted: (Int) -> Unit ->
                    fetchRange(call, requestReferrer, start, end, buffer, offset, accepted)
                },
                { error: IOException ->
                    error !is DownloadException && error.isRetryableFailure(retryableBody = true)
                },
                { start: Long, end: Long, error: IOException ->
                    log("range retry host=${requestUrl.host} start=$start end=$end reason=${error.javaClass.simpleName}")
                },
                { start: Long, end: Long ->
                    log("range handoff host=${requestUrl.host} start=$start end=$end")
                },
            ) ?: return
            if (!stream.awaitFirstBytes(policy.rangeStartupMs)) {
                stream.close()
                log("parallel kept original host=${requestUrl.host} offset=$delivered")
                return
            }
            // The original attempt is closed only once the range stream has data. That close
            // cancels its call, which is why recover skips the canceled-call check while parallel
            // is true.
            closeActive()
            source = stream
            parallel = true
            log("parallel started host=${requestUrl.host} offset=$delivered lanes=${RangeDownloadStream.LANES}")
        }

        /**
         * Accepts a partial response only if it is exactly the requested slice of the same
         * representation. For start 1000 and end 4999 of a 5000-byte body, the single
         * Content-Range must read bytes 1000-4999/5000, and a known Content-Length must be 4000.
         */
        private fun Attempt.verifyRange(start: Long, end: Long) {
            val actual = representation()
            val range = response.headers.values("Content-Range").singleOrNull()
                ?.let { CONTENT_RANGE.find(it) }
                ?: throw DownloadException(transferError)
            val (actualStart, actualEnd, actualTotal) = range.destructured
            val expectedLength = end - start + 1
            if (
                response.code != 206 ||
                !actual.identity ||
                actual.tag != original.tag ||
                actual.mime.startsWith("multipart/", ignoreCase = true) ||
                actualStart.toLongOrNull() != start ||
                actualEnd.toLongOrNull() != end ||
                actualTotal.toLongOrNull() != totalSize ||
                actual.size >= 0 && actual.size != expectedLength
            ) {
                throw DownloadException(transferError)
            }
        }

        /**
         * Failures while closing the source are logged and ignored so that switching or closing
         * can proceed.
         */
        private fun closeActive() {
            active.close()
            runCatching { source.close() }.onFailure {
                log("close host=${active.url.host} reason=${it.javaClass.simpleName}")
            }
        }

        /**
         * A null end leaves the range open, as in bytes=1000-. The tag is non-null here because
         * both callers check original.tag first.
         */
        private fun rangeRequest(
            requestUrl: HttpUrl,
            requestReferrer: String?,
            start: Long,
            end: Long?,
            client: OkHttpClient,
        ): Call {
            val request = buildRequest(requestUrl, userAgent, requestReferrer).apply {
                header("Range", "bytes=$start-${end ?: ""}")
                header("If-Range", requireNotNull(original.tag))
            }.build()
            return client.newCall(request)
        }
    }

    // close cancels the call and closes the response.
    class Attempt(
        val call: Call,
        val response: Response,
        val referrer: String?,
    ) : AutoCloseable {
        /**
         * The URL this call requested, which for the final attempt is the last redirect hop.
         */
        val url: HttpUrl get() = response.request.url
        val body: ResponseBody get() = requireNotNull(response.body)

        override fun close() {
            call.cancel()
            response.close()
        }
    }

    // recover compares instances with data class equality to decide that a restarted download is
    // the same resource.
    data class Representation(
        val size: Long,
        val mime: String,
        val tag: String?,
        val identity: Boolean,
    )

    // Sums DNS, connect and TLS time over all of a call's phases. It receives events only when the
    // client's eventListenerFactory returns the request's tag, as defaultClient does.
    class TimingListener(private val nanoTime: () -> Long) : EventListener() {
        private var dnsStart = 0L
        private var connectStart = 0L
        private var tlsStart = 0L
        private var dnsNs = 0L
        private var connectNs = 0L
        private var tlsNs = 0L

        override fun dnsStart(call: Call, domainName: String) {
            dnsStart = nanoTime()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsNs += nanoTime() - dnsStart
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStart = nanoTime()
        }

        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
        ) {
            connectNs += nanoTime() - connectStart
        }

        override fun secureConnectStart(call: Call) {
            tlsStart = nanoTime()
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            tlsNs += nanoTime() - tlsStart
        }

        fun summary(): String =
            "dnsMs=${dnsNs.ms()} connectMs=${connectNs.ms()} tlsMs=${tlsNs.ms()}"
    }

    // Sends one request per hop, so each hop gets its own cookies, credential check and referrer
    // rule. Returns the first 2xx response other than 206. A 206 or another non-redirect status
    // throws statusError with its code. A redirect on the eleventh request throws transferError.
    private fun fetchWithRedirects(
        initialUrl: HttpUrl,
        userAgent: String,
        initialReferrer: String?,
        isRecovery: Boolean,
    ): Attempt {
        val current = if (isRecovery) newOneShotClient() else client
        var url = initialUrl
        var referrer = initialReferrer
        repeat(11) {
            val call = current.newCall(buildRequest(url, userAgent, referrer).build())
            val attempt = executeTraced(call, referrer, traceFailure = true)
            if (attempt.response.isSuccessful && attempt.response.code != 206) {
                return attempt
            }
            // Each response that is not returned is closed before the next hop.
            attempt.use {
                val code = attempt.response.code
                if (code !in REDIRECTS) {
                    throw IOException(statusError(code))
                }
                val location = attempt.response.header("Location")
                    ?: throw IOException(transferError)
                // Location is resolved against the current URL, so relative targets work.
                val next = try {
                    url.newBuilder(location)
                } catch (error: IllegalArgumentException) {
                    null
                }?.build()
                    ?.takeIf { hasNoCredentials(it) }
                    ?: throw IOException(transferError)
                referrer = nextReferrer(next, referrer)
                url = next
            }
        }
        throw IOException(transferError)
    }

    private fun buildRequest(
        requestUrl: HttpUrl,
        userAgent: String,
        referrer: String?,
    ): Request.Builder {
        val builder = Request.Builder()
        builder.url(requestUrl)
        builder.method("GET", null)
        // A fresh TimingListener per request keeps timings per call.
        builder.tag(TimingListener::class.java, TimingListener(nanoTime))
        // Identity encoding keeps byte counts and ranges in terms of the stored body; openBody
        // still unwraps gzip if a server sends it anyway.
        builder.header("Accept-Encoding", "identity")
        if (userAgent.isNotBlank()) {
            builder.header("User-Agent", userAgent)
        }
        val cookies = cookieFor(requestUrl)
        if (!cookies.isNullOrBlank()) {
            builder.header("Cookie", cookies)
        }
        if (referrer != null) {
            builder.header("Referer", referrer)
        }
        return builder
    }

    // traceFailure controls both the failure and the success log, so range parts passing false
    // stay silent.
    private fun executeTraced(
        call: Call,
        referrer: String?,
        traceFailure: Boolean,
    ): Attempt {
        val started = nanoTime()
        val trace: TimingListener? = call.request().tag(TimingListener::class.java)
        val response = try {
            call.execute()
        } catch (error: IOException) {
            if (traceFailure) {
                log("headers host=${call.request().url.host} failed=${error.javaClass.simpleName} ms=${(nanoTime() - started).ms()} ${trace?.summary().orEmpty()}")
            }
            throw error
        }
        if (traceFailure) {
            log("headers host=${response.request.url.host} protocol=${response.protocol} status=${response.code} ms=${(nanoTime() - started).ms()} ${trace?.summary().orEmpty()}")
        }
        return Attempt(call, response, referrer)
    }

    // The copy gets its own empty pool that keeps no idle connections, so its calls never share
    // the main client's connections.
    private fun newOneShotClient(): OkHttpClient {
        val builder = client.newBuilder()
        builder.connectionPool(ConnectionPool(0, 1L, TimeUnit.SECONDS))
        return builder.build()
    }

    // Content-Type is cut at ';' so parameters such as charset do not make two responses differ.
    // The tag is kept only when exactly one strong ETag is present. A quoted "abc" passes, while
    // W/"abc" gives null, which disables resuming and parallel ranges.
    private fun Attempt.representation(): Representation {
        val contentType = response.header("Content-Type").orEmpty().substringBefore(';').trim()
        val encoding = response.header("Content-Encoding")
        val identity = encoding == null || encoding.equals("identity", ignoreCase = true)
        val size = if (identity) body.contentLength() else -1L
        val etag = response.headers.values("ETag").singleOrNull()
        return Representation(
            size = size,
            mime = contentType,
            tag = etag?.takeIf { STRONG_TAG.matches(it) },
            identity = identity,
        )
    }

    // A gzip body has size -1 in representation, so it can be restarted only from zero.
    private fun Attempt.openBody(): InputStream {
        val stream = body.byteStream()
        val contentEncoding = response.header("Content-Encoding")
        return if (contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(stream) else stream
    }

    // Excluded from parallel-range retries, and not retried in recover's inner loop because it has
    // no cause.
    class DownloadException(message: String) : IOException(message)

    companion object {
        /**
         * Pauses are recoveries × 1 s, so the waits are 1 s and then 2 s.
         */
        private const val MAX_RECOVERIES = 2
        private val REDIRECTS = setOf(301, 302, 303, 307, 308)
        /**
         * A strong entity tag: quoted, with no W/ prefix.
         */
        private val STRONG_TAG = Regex("\"[!#-~\\x80-\\xff]*\"")
        private val CONTENT_RANGE = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)", RegexOption.IGNORE_CASE)

        /**
         * Redirects are disabled so fetchWithRedirects sees each hop. Connection retries are off
         * so connection failures reach the counted recovery paths.
         */
        private val defaultClient: OkHttpClient by lazy {
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(15L, TimeUnit.SECONDS)
            builder.readTimeout(30L, TimeUnit.SECONDS)
            builder.followRedirects(false)
            builder.followSslRedirects(false)
            builder.retryOnConnectionFailure(false)
            builder.eventListenerFactory { call -> call.request().tag(TimingListener::class.java) ?: EventListener.NONE }
            builder.build()
        }

        /**
         * SocketTimeoutException is matched before its parent InterruptedIOException, so timeouts
         * are retried and other interruptions are not. TLS and gzip format errors never are. Any
         * other IOException is retried when retryableBody is true, or when it wraps an EOF or
         * socket error.
         */
        private fun IOException.isRetryableFailure(retryableBody: Boolean = false): Boolean {
            return when (this) {
                is SocketTimeoutException, is SocketException, is EOFException -> true
                is ProtocolException -> message?.contains("unexpected end", ignoreCase = true) == true
                is InterruptedIOException, is SSLHandshakeException, is SSLPeerUnverifiedException,
                is ZipException -> false
                else -> retryableBody ||
                    cause is EOFException ||
                    cause is SocketException
            }
        }

        /**
         * Converts nanoseconds to whole milliseconds, truncated.
         */
        private fun Long.ms(): Long = this / 1_000_000

        private fun hasNoCredentials(url: HttpUrl): Boolean =
            url.username.isEmpty() && url.password.isEmpty()

        /**
         * The referrer goes on to the next hop, except from an https referrer to an http URL.
         */
        private fun nextReferrer(next: HttpUrl, referrer: String?): String? =
            referrer?.takeUnless { !next.isHttps && it.startsWith("https:", ignoreCase = true) }
    }
}
