/*
 * Turns a local file into a WebView resource response that supports a single byte range.
 * buildResponse finds the Range request header and hands it to parseRange. It then answers 416, or
 * opens the file at offset 0 and wraps it in a RangeInputStream that skips to the range start and
 * stops after its end. ByteRange carries the inclusive bounds between these steps. Fixed headers
 * turn off caching, sandbox the content and forbid type sniffing, and the MIME type is narrowed to
 * media types.
 */
package unnamed

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

object ResourceResponder {
    /**
     * Returns null only when the file cannot be opened. Otherwise the status is 200 for a full
     * body, 206 for a parsed range, and 416 for a Range header that parseRange rejects while the
     * length is known.
     */
    fun buildResponse(
        file: LocalDirectory.StreamFile,
        request: WebResourceRequest,
        allowOpaqueOrigin: Boolean,
    ): WebResourceResponse? {
        val contentLength = file.length
        // Accept-Ranges says bytes only when the length is non-negative, since ranges are parsed
        // only then.
        val headers = mutableMapOf(
            "Cache-Control" to "no-store",
            "Content-Security-Policy" to "sandbox; default-src 'none'",
            "X-Content-Type-Options" to "nosniff",
            "Accept-Ranges" to if (contentLength >= 0) "bytes" else "none"
        )
        // Opaque origins send the literal Origin value null, so this grants them access and lets
        // scripts read the two range headers.
        if (allowOpaqueOrigin) {
            headers["Access-Control-Allow-Origin"] = "null"
            headers["Access-Control-Expose-Headers"] = "Accept-Ranges, Content-Range"
        }

        // Header names are matched case-insensitively; a missing header map or Range entry leaves
        // rangeHeader null.
        val rangeHeader = request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
            ?.value
        // With an unknown (negative) length the Range header is ignored and the whole body is
        // served with 200.
        val range = if (contentLength >= 0 && !rangeHeader.isNullOrBlank()) {
            parseRange(rangeHeader, contentLength)
        } else {
            null
        }
        if (range == null && !rangeHeader.isNullOrBlank() && contentLength >= 0) {
            val errorHeaders = if (headers.isEmpty()) {
                mapOf("Content-Range" to "bytes */$contentLength")
            } else {
                LinkedHashMap(headers).also { it["Content-Range"] = "bytes */$contentLength" }
            }
            return WebViewStreamRoutes.createResponse(
                status = 416,
                reason = "Range Not Satisfiable",
                headers = errorHeaders,
            )
        }
        // For bytes 100-199 this is 100. It is left out when the length is unknown.
        val responseLength = range?.length ?: contentLength
        if (responseLength >= 0) {
            headers["Content-Length"] = responseLength.toString()
        }
        if (range != null) {
            headers["Content-Range"] = "bytes ${range.start}-${range.end}/$contentLength"
        }

        val opened = file.open(0L) ?: return null
        // The limit counts from file offset 0. For bytes 100-199 it is 200, and the skip below
        // removes the first 100, leaving 100 bytes.
        val bodyByteCount = range?.let { it.end + 1L } ?: contentLength
        val bodyStream = when {
            // A HEAD request without a range gets an empty body and the opened stream is closed at
            // once. With an unknown length the stream is passed through with no limit.
            request.method == "HEAD" && range == null -> {
                opened.close()
                ByteArrayInputStream(byteArrayOf())
            }
            bodyByteCount >= 0 -> RangeInputStream(opened, bodyByteCount).also { stream ->
                // The file is opened at its beginning, so drop the bytes before the range start.
                if (range != null) {
                    stream.skip(range.start)
                }
            }
            else -> opened
        }

        val statusCode = if (range == null) 200 else 206
        val reasonPhrase = if (range == null) "OK" else "Partial Content"
        // Only audio, video and non-SVG image types are kept. Anything else, such as text/html or
        // image/svg+xml, is sent as application/octet-stream.
        val mimeType = file.mimeType.takeIf {
            it.startsWith("audio/") ||
                it.startsWith("video/") ||
                (it.startsWith("image/") && it != "image/svg+xml")
        }
            ?: "application/octet-stream"

        return WebResourceResponse(
            mimeType,
            null,
            statusCode,
            reasonPhrase,
            headers,
            bodyStream
        )
    }

    /**
     * Accepts one bytes= spec in the form start-end, start- or -suffix, and returns inclusive
     * bounds. Any other form, or a size of zero or less, yields null.
     */
    fun parseRange(
        value: String,
        size: Long,
    ): ByteRange? {
        if (size <= 0L) return null
        if (!value.startsWith("bytes=", ignoreCase = true)) return null

        val rangeSpec = value.substringAfter('=', value)
        // Splitting at the first '-' means a list such as 0-1,5-6 leaves 1,5-6 as the end, which
        // fails toLongOrNull and gives null.
        val parts = rangeSpec.split('-', limit = 2)
        if (parts.size != 2) return null

        // Suffix form: for a size of 1000, bytes=-500 gives 500-999, bytes=-5000 gives 0-999, and
        // bytes=-0 gives null.
        return if (parts[0].isEmpty()) {
            val requestedLength = parts[1].toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return null
            val start = (size - requestedLength).coerceAtLeast(0L)
            ByteRange(start, size - 1L)
        } else {
            // The start must lie inside the file, while an end past it is clamped. So
            // bytes=900-2000 of 1000 gives 900-999.
            val start = parts[0].toLongOrNull()
                ?.takeIf { it in 0 until size }
                ?: return null
            val end = if (parts[1].isEmpty()) {
                size - 1L
            } else {
                parts[1].toLongOrNull() ?: return null
            }
            if (end < start) return null
            ByteRange(start, end.coerceAtMost(size - 1L))
        }
    }

    /**
     * Both bounds are inclusive, so 0-0 has length 1.
     */
    data class ByteRange(
        val start: Long,
        val end: Long,
    ) {
        val length: Long
            get() = end - start + 1L
    }

    /**
     * Lets at most remainingBytes be read from the wrapped stream, and every successful read or
     * skip counts down.
     */
    class RangeInputStream(
        stream: InputStream,
        private var remainingBytes: Long,
    ) : FilterInputStream(stream) {
        override fun read(): Int {
            if (remainingBytes == 0L) return -1
            return super.read().also { value ->
                if (value >= 0) {
                    remainingBytes -= 1L
                }
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remainingBytes == 0L) return -1

            // The result never exceeds length, so it fits in an Int, and no read crosses the
            // limit.
            val maxLength = minOf(length.toLong(), remainingBytes).toInt()
            val read = super.read(buffer, offset, maxLength)
            if (read > 0) {
                remainingBytes -= read.toLong()
            }
            return read
        }

        /**
         * Skips at most remainingBytes. An IOException from the wrapped skip counts as zero
         * skipped. Any shortfall is read through a 32 KiB buffer, and those read calls update
         * remainingBytes themselves.
         */
        override fun skip(n: Long): Long {
            val requested = n.coerceIn(0L, remainingBytes)
            if (requested == 0L) return 0L
            val skipped = try {
                super.skip(requested)
            } catch (e: IOException) {
                0L
            }
            remainingBytes -= skipped
            if (skipped == requested) return skipped

            val buffer = ByteArray(32 * 1024)
            var totalSkipped = skipped
            while (totalSkipped < requested) {
                val remaining = requested - totalSkipped
                val read = read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                if (read <= 0) break
                totalSkipped += read.toLong()
            }
            return totalSkipped
        }

        /**
         * Reports the remaining limit capped at Int.MAX_VALUE, not the wrapped stream's own count.
         */
        override fun available(): Int {
            return minOf(remainingBytes, Int.MAX_VALUE.toLong()).toInt()
        }
    }
}
