package com.brimevo.util

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ResilientDownloaderTest {
    private val servers = ArrayList<MockWebServer>()
    /**
     * 1000 bytes in a repeating non-constant pattern, so a byte delivered at the wrong offset
     * fails assertArrayEquals; the size matches the "/1000" totals in the Content-Range headers
     * below.
     */
    private val data = ByteArray(1000) { (it * 7 % 251).toByte() }
    private val logs = ArrayList<String>()
    /**
     * Each delay the downloader asks for, in milliseconds and in order.
     */
    private val pauses = ArrayList<Long>()
    /**
     * The fake clock's value in nanoseconds.
     */
    private var now = 0L

    @After
    fun stop() = servers.forEach { it.close() }

    /**
     * Without dispatch the server answers from its enqueue queue; with it, every request is
     * answered by the lambda.
     */
    private fun server(https: Boolean = false, dispatch: ((RecordedRequest) -> MockResponse)? = null) =
        MockWebServer().also { server ->
            if (https) server.useHttps(tls.first.socketFactory)
            // A dispatcher is needed where the reply depends on the request, such as the redirect
            // hop number or the requested range.
            if (dispatch != null) server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = dispatch(request)
            }
            // Port 0 takes a free port; the address is the one named in the test certificate.
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            servers += server
        }

    /**
     * Guarded by synchronized because the log hook may be called from a thread other than the
     * test's.
     */
    private fun log(line: String) = synchronized(logs) { logs += line; Unit }

    /** Every reading of the clock moves it on by 1 ms. */
    private fun clock(): Long {
        // 1_000_000 ns is 1 ms, so any span timed between two consecutive readings comes out as 1
        // ms, which is why the first test expects connectMs=1.
        now += 1_000_000
        return now
    }

    /**
     * Records the delay and returns at once, so back-offs cost the tests no time.
     */
    private fun pause(ms: Long) { pauses += ms }

    /** The default client, or [client] (the TLS one) with the same handed-in parts. */
    private fun downloader(client: OkHttpClient? = null) = client?.let {
        // The TLS branch passes the client, a lambda returning null, statusError, transferError
        // and log positionally; the other branch leaves the client to the constructor's default.
        ResilientDownloader(it, { null }, { "status $it" }, "transfer failed", ::log, nanoTime = ::clock, pause = ::pause)
    } ?: ResilientDownloader(statusError = { "status $it" }, transferError = "transfer failed", log = ::log, nanoTime = ::clock, pause = ::pause)

    /**
     * Defaults to a 200 with all of data and the strong ETag "v1"; a null etag leaves the header
     * out. The Builder is returned so callers can add headers.
     */
    private fun response(code: Int = 200, body: ByteArray = data, etag: String? = "\"v1\"") = MockResponse.Builder()
        .code(code).body(Buffer().write(body)).apply { if (etag != null) setHeader("ETag", etag) }

    /** A 200 that declares the whole size but ends after 400 bytes. */
    private fun cutShort(etag: String = "\"v1\"") = response(body = data.copyOf(400), etag = etag)
        .setHeader("Content-Length", data.size).onResponseEnd(SocketEffect.CloseSocket()).build()

    /**
     * For partial(400) the body is bytes 400 to 999, 600 bytes, with Content-Range "bytes
     * 400-999/1000"; range lets a test send a header that does not match the body.
     */
    private fun partial(from: Int, range: String = "bytes $from-999/1000", etag: String = "\"v1\"") =
        response(206, data.copyOfRange(from, data.size), etag).setHeader("Content-Range", range).build()

    @Test
    fun plainDownloadGivesBodyMimeAndSizeOnTheDefaultClient() {
        val server = server()
        // The charset parameter must be stripped from the MIME type, and the total comes from the
        // 1000-byte body's length.
        server.enqueue(response().setHeader("Content-Type", "application/zip; charset=binary").build())
        val stream = downloader().download(server.url("/file.zip").toString(), "Agent/1", null)
        assertEquals("application/zip", stream.mime)
        assertEquals(1000L, stream.totalSize)
        assertArrayEquals(data, stream.use { it.readBytes() })
        assertEquals("Agent/1", server.takeRequest().headers["User-Agent"])
        // The client's listener factory hands the call its TimingListener, which timed the connect.
        assertTrue(logs.toString(), logs.any { it.startsWith("headers host=") && "connectMs=1 " in "$it " })
        // The finished line reports the bytes read, the total and zero recoveries.
        assertTrue(logs.any { it.startsWith("finished ") && "bytes=1000 total=1000 recoveries=0" in it })
    }

    @Test
    fun redirectsCarryTheReferrerUntilAnHttpsToHttpHopAndStopAfterTen() {
        val plain = server { MockResponse.Builder().body("done").build() }
        // /r/N answers a redirect to /r/(N-1) and /r/1 to the plain server, alternating 302 and
        // 307, so /r/10 makes ten HTTPS hops and then one to HTTP.
        val secure = server(https = true) { request ->
            val hop = request.url.pathSegments.last().toInt()
            val next = if (hop > 1) "/r/${hop - 1}" else plain.url("/end").toString()
            MockResponse.Builder().code(if (hop % 2 == 0) 302 else 307).setHeader("Location", next).build()
        }
        val client = tlsClient()
        val stream = downloader(client).download(secure.url("/r/10").toString(), "", "https://app.example/page")
        assertEquals("done", stream.use { String(it.readBytes()) })
        // All ten HTTPS requests carried the given referrer.
        repeat(10) { assertEquals("https://app.example/page", secure.takeRequest().headers["Referer"]) }
        // The HTTPS-to-HTTP hop drops it.
        assertNull(plain.takeRequest().headers["Referer"])
        // /r/11 needs eleven redirects and fails with the transfer error before reaching the plain
        // server, which keeps its single request.
        val error = assertThrows(IOException::class.java) {
            downloader(client).download(secure.url("/r/11").toString(), "", null)
        }
        assertEquals("transfer failed", error.message)
        assertEquals(1, plain.requestCount)
    }

    @Test
    fun statusCredentialsAndPartialAnswersAreRefused() {
        val server = server()
        server.enqueue(MockResponse.Builder().code(404).build())
        // Runs a download that must fail and gives the IOException's message.
        val download = { url: String -> assertThrows(IOException::class.java) { downloader().download(url, "", null) }.message }
        assertEquals("status 404", download(server.url("/missing").toString()))
        // A URL with user info is refused before any request is sent, so the count stays at 1.
        assertEquals("transfer failed", download(server.url("/a").newBuilder().username("me").password("pw").build().toString()))
        assertEquals(1, server.requestCount)
        // A redirect whose Location carries credentials is refused the same way.
        server.enqueue(MockResponse.Builder().code(301).setHeader("Location", "http://me:pw@127.0.0.1:${server.port}/b").build())
        assertEquals("transfer failed", download(server.url("/a").toString()))
        // A 206 to a request that asked for no range is refused as a status.
        server.enqueue(response(206).setHeader("Content-Range", "bytes 0-999/1000").build())
        assertEquals("status 206", download(server.url("/c").toString()))
        // The 404, the 301 and the 206; the credentialed redirect target was never fetched.
        assertEquals(3, server.requestCount)
        // None of these refusals led to a retry delay.
        assertTrue(pauses.isEmpty())
    }

    @Test
    fun bodyCutShortIsResumedFromTheDeliveredOffset() {
        val server = server()
        server.enqueue(cutShort())
        server.enqueue(partial(400))
        val stream = downloader().download(server.url("/f").toString(), "", null)
        assertArrayEquals(data, stream.use { it.readBytes() })
        server.takeRequest()
        val resume = server.takeRequest()
        // The resume starts exactly at the 400 bytes already delivered and sends the first reply's
        // ETag in If-Range.
        assertEquals("bytes=400-", resume.headers["Range"])
        assertEquals("\"v1\"", resume.headers["If-Range"])
        // One recovery, preceded by a single 1000 ms pause.
        assertEquals(listOf(1_000L), pauses)
    }

    @Test
    fun downloadAndStreamShareOneBudgetOfTwoRecoveries() {
        val server = server()
        // The first reply drops the connection before answering; the retry gets the cut-short
        // body, and its resume gets a 206 that declares 600 bytes, sends 100 and closes.
        server.enqueue(MockResponse.Builder().onRequestStart(SocketEffect.CloseSocket()).build())
        server.enqueue(cutShort())
        server.enqueue(response(206, data.copyOfRange(400, 500)).setHeader("Content-Range", "bytes 400-999/1000")
            .setHeader("Content-Length", 600).onResponseEnd(SocketEffect.CloseSocket()).build())
        val stream = downloader().download(server.url("/f").toString(), "", null)
        // The third failure exceeds the budget, so reading the stream throws.
        assertThrows(IOException::class.java) { stream.readBytes() }
        // The two recoveries waited 1000 ms and then 2000 ms, and no fourth request was made.
        assertEquals(listOf(1_000L, 2_000L), pauses)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun resumeIsRefusedOnAFullAnswerAChangedTagOrAWrongRangeAndSkippedForAWeakTag() {
        // A full 200 instead of a 206, a 206 with a changed ETag, and a 206 starting at 300 rather
        // than the delivered 400; each must end the read with DownloadException.
        val replies = listOf(
            response().build(),
            partial(400, etag = "\"v2\""),
            partial(300, range = "bytes 300-999/1000"),
        )
        for (reply in replies) {
            val server = server()
            server.enqueue(cutShort())
            server.enqueue(reply)
            val stream = downloader().download(server.url("/f").toString(), "", null)
            assertThrows(ResilientDownloader.DownloadException::class.java) { stream.readBytes() }
            stream.close()
        }
        // A weak ETag ("W/" prefix) cannot back If-Range, so no resume is tried: the read fails
        // with the plain IOException of the cut and the server sees one request.
        val weak = server()
        weak.enqueue(cutShort(etag = "W/\"v1\""))
        val stream = downloader().download(weak.url("/f").toString(), "", null)
        val error = assertThrows(IOException::class.java) { stream.readBytes() }
        assertTrue(error !is ResilientDownloader.DownloadException)
        assertEquals(1, weak.requestCount)
    }

    @Test
    fun slowTransferSwitchesToParallelRangesAndKeepsTheBytesInOrder() {
        val big = ByteArray(256 * 1024) { (it * 31 % 253).toByte() }
        // Unranged requests get the whole body throttled to 2048 bytes every 10 ms, about 204800
        // bytes per second; ranged ones get the inclusive slice with a matching 206 and
        // Content-Range.
        val server = server(https = true) { request ->
            val range = request.headers["Range"]
            if (range == null) {
                MockResponse.Builder().body(Buffer().write(big)).setHeader("ETag", "\"big\"")
                    .throttleBody(2048, 10, TimeUnit.MILLISECONDS).build()
            } else {
                // Expects "bytes=start-end" with both ends present.
                val (start, end) = range.removePrefix("bytes=").split('-').map { it.toInt() }
                MockResponse.Builder().code(206).body(Buffer().write(big.copyOfRange(start, end + 1)))
                    .setHeader("ETag", "\"big\"").setHeader("Content-Range", "bytes $start-$end/${big.size}").build()
            }
        }
        // Short 40 ms windows and a slowBytesPerSecond above any real rate make the throttled
        // transfer count as slow soon after it starts.
        val policy = ResilientDownloader.Policy(
            firstWindowMs = 40, slowWindowMs = 40, slowBytesPerSecond = Long.MAX_VALUE, minRemaining = 64 * 1024,
            firstPartBytes = 8 * 1024, partBytes = 16 * 1024, rangeStartupMs = 10_000, rangeHandoffAfterMs = 60_000,
        )
        // No nanoTime hook here: the throttling runs in real time, so the downloader must measure
        // real time too.
        val stream = ResilientDownloader(tlsClient(), log = ::log, policy = policy, pause = ::pause)
            .download(server.url("/big").toString(), "", null)
        assertArrayEquals(big, stream.use { it.readBytes() })
        assertTrue(logs.toString(), logs.any { it.startsWith("parallel started ") })
        // All recorded requests, reduced to the ranged ones: at least two, each carrying the ETag
        // in If-Range.
        val ranges = List(server.requestCount) { server.takeRequest().headers }.filter { it["Range"] != null }
        assertTrue(ranges.size >= 2 && ranges.all { it["If-Range"] == "\"big\"" })
    }

    @Test
    fun oneRangeStreamIsOpenAtATime() {
        val client = OkHttpClient()
        // With 3 and 100 the stream must yield 97 bytes, each equal to its absolute position,
        // which the reader lambda writes straight into the target and reports as accepted.
        fun open() = RangeDownloadStream.tryOpen(
            3, 100, 16, 32, 60_000, System::nanoTime,
            { _, _, _ -> client.newCall(Request.Builder().url("http://127.0.0.1:9/").build()) },
            { _, start, _, target, offset, accepted ->
                for (i in offset until target.size) target[i] = (start + i - offset).toByte()
                accepted(target.size - offset)
            },
            { false }, { _, _, _ -> }, { _, _ -> },
        )
        val first = open()
        assertNotNull(first)
        // A second open while the first stream is open gives null.
        assertNull(open())
        assertArrayEquals(ByteArray(97) { (it + 3).toByte() }, first!!.readBytes())
        first.close()
        // Once the first is closed, opening succeeds again.
        open()!!.close()
    }

    /** Like the default client (no redirects or retries of its own), trusting the test certificate. */
    private fun tlsClient(): OkHttpClient = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).sslSocketFactory(tls.first.socketFactory, tls.second).build()

    /**
     * The key pair is made once, on first use, and shared by every test in the class.
     */
    companion object {
        /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
        private val tls: Pair<SSLContext, X509TrustManager> by lazy {
            // Deleted at once so keytool creates the keystore file itself; deleteOnExit removes
            // what it writes.
            val file = File.createTempFile("tls", ".p12").apply { delete(); deleteOnExit() }
            val password = "changeit"
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", password,
                "-alias", "s", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            ).redirectErrorStream(true).start()
            // A failed keytool run stops the test with its output, stderr included through
            // redirectErrorStream.
            check(process.waitFor() == 0) { process.inputStream.reader().readText() }
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
            // This store holds only the generated certificate, so a client using it trusts just
            // this server's certificate.
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("s", keys.getCertificate("s")) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, password.toCharArray()) }.keyManagers
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(trusted) }.trustManagers.single() as X509TrustManager
            // The server side uses the SSLContext, the clients the trust manager.
            SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(trust), null) } to trust
        }
    }
}
