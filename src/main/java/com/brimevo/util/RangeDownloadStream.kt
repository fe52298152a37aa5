/*
 * Serves the byte range from start up to total as one sequential InputStream, while fixed-size
 * parts of that range download in parallel on a shared pool of worker threads. Each Part registers
 * itself in pending and runs fetch on a worker, which takes a Lane (a one-connection pool) from
 * idleLanes, fills a byte array and returns the lane. read drains the current part's buffer, then
 * waits on the oldest pending part and schedules a new one, so up to 16 parts are in flight. While
 * it waits, a slow request may be moved to a clearly faster idle lane. A static reservation allows
 * one open stream at a time until close.
 */
package com.brimevo.util

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.ConnectionPool

/**
 * Instances come only from tryOpen. The callbacks receive inclusive byte ranges; createCall gets
 * null instead of a pool when a retry should not use the lane's pool.
 */
internal class RangeDownloadStream private constructor(
    start: Long,
    private val total: Long,
    private val firstPartBytes: Int,
    private val partBytes: Int,
    private val handoffAfterMs: Long,
    private val nanoTime: () -> Long,
    private val createCall: (ConnectionPool?, Long, Long) -> Call,
    private val readPart: (Call, Long, Long, ByteArray, Int, (Int) -> Unit) -> Unit,
    private val canRetry: (IOException) -> Boolean,
    private val onRetry: (Long, Long, IOException) -> Unit,
    private val onHandoff: (Long, Long) -> Unit
) : InputStream() {
    /**
     * One HTTP call for part of a Part's range; offset is where in the part's buffer this call
     * began writing.
     */
    private class Request(
        val call: Call,
        val started: Long,
        val offset: Int
    ) {
        /**
         * Counts only this call's bytes; it is written by the worker and read by the reading
         * thread in maybeHandoff.
         */
        @Volatile var received: Int = 0
        /**
         * Set by the reading thread to the lane the worker should switch to after this call is
         * canceled.
         */
        val handoff: AtomicReference<Lane?> = AtomicReference()
    }

    /** A connection pool of one download lane and the speed last measured over it. */
    internal class Lane {
        /**
         * Zero means unmeasured or failed last time, and takeFasterIdleLane never picks such a
         * lane.
         */
        var bytesPerSecond: Double = 0.0
        /**
         * Keeps at most one idle connection, for 15 seconds.
         */
        val connections = ConnectionPool(1, 15L, TimeUnit.SECONDS)
    }

    /**
     * Covers the inclusive range start..end; size fits in an Int because a part is never longer
     * than an Int byte count.
     */
    private inner class Part(private val start: Long, private val end: Long) {
        private val size = (end - start + 1L).toInt()
        /**
         * Released by the first received chunk, by completion or by cancel; receiving tells the
         * first case apart.
         */
        val ready = CountDownLatch(1)
        @Volatile var receiving = false
        private val canceled = AtomicBoolean()
        private val activeRequest = AtomicReference<Request?>()
        /**
         * Touched only by the reading thread; it limits each part to one handoff request.
         */
        private var handoffRequested = false

        private val task = FutureTask(Callable {
            try {
                fetch()
            } finally {
                ready.countDown()
            }
        })

        init {
            // The part is queued in pending before it is submitted, so read sees parts in range
            // order.
            pending += this
            workers.execute(task)
        }

        /**
         * Each loop pass requests start + received through end and writes into data from that
         * offset, so bytes already received are never fetched again. With MAX_PART_ATTEMPTS at 5,
         * failures one to four lead to another request and the fifth is rethrown.
         */
        private fun fetch(): ByteArray {
            val data = ByteArray(size)
            var lane = takeLane()
            var received = 0
            var usePool = true
            var attempts = 0
            try {
                while (true) {
                    if (canceled.get()) throw IOException("Download part was cancelled")
                    val offset = received
                    // After a plain retry usePool is false, so the next call runs without the
                    // lane's pool and does not update its rate.
                    val call = createCall(lane.connections.takeIf { usePool }, start + offset, end)
                    val request = Request(call, nanoTime(), offset)
                    activeRequest.set(request)
                    // Checked again after publishing the request, because cancel may have run
                    // between the first check and the set and found no request to cancel.
                    if (canceled.get()) call.cancel()
                    try {
                        readPart(call, start + offset, end, data, offset) { chunk ->
                            if (received == 0) {
                                receiving = true
                                ready.countDown()
                            }
                            received += chunk
                            request.received += chunk
                        }
                        // Only a request over the lane's own pool measures the lane.
                        if (usePool) {
                            lane.bytesPerSecond = bytesPerSecond(request.received, nanoTime() - request.started)
                        }
                        break
                    } catch (error: IOException) {
                        if (usePool) {
                            lane.bytesPerSecond = 0.0
                            lane.connections.evictAll()
                        }
                        if (canceled.get() || !canRetry(error) || ++attempts >= MAX_PART_ATTEMPTS) throw error
                        // If the whole part was counted as received, retry this request's range from its start.
                        if (received == size) received = offset
                        // swapLane returns null if another worker took the preferred lane first;
                        // the worker then retries as a plain retry.
                        val preferred = request.handoff.get()?.let { swapLane(lane, it) }
                        usePool = preferred != null
                        if (preferred != null) {
                            lane = preferred
                            onHandoff(start + received, end)
                        } else {
                            onRetry(start + received, end, error)
                        }
                    } finally {
                        activeRequest.compareAndSet(request, null)
                    }
                }
            } finally {
                // The lane held at exit, which after a handoff is the preferred one, goes back to
                // the idle list even when fetch throws.
                returnLane(lane)
            }
            return data
        }

        // Moves the rest of a slow request to a clearly faster idle lane.
        private fun maybeHandoff() {
            // While parts are queued for a worker, idle lanes are left for them.
            if (handoffRequested || workers.queue.isNotEmpty()) return
            val request = activeRequest.get() ?: return
            val elapsed = nanoTime() - request.started
            if (elapsed < TimeUnit.MILLISECONDS.toNanos(handoffAfterMs)) return
            val received = request.received
            val remaining = size - request.offset - received
            // With partBytes of 1,048,576 the floor is min(32,768, 262,144) = 32,768 remaining
            // bytes.
            if (remaining < minOf(32 * 1024, partBytes / 4)) return
            // For example, 100,000 B/s now with 200,000 bytes left against an idle lane at 400,000
            // B/s gives 0.5 + 0.75 < 2.0 seconds, so that lane is chosen. It stays in idleLanes
            // until the worker's swapLane removes it.
            val preferred = takeFasterIdleLane(bytesPerSecond(received, elapsed), remaining) ?: return
            handoffRequested = true
            request.handoff.set(preferred)
            // Canceling makes the running readPart fail, and the worker's catch block then reads
            // request.handoff.
            request.call.cancel()
        }

        private fun takeFasterIdleLane(currentRate: Double, remainingBytes: Int): Lane? {
            // Inspect the whole pool. Unmeasured lanes count as unknown rather than fast;
            // requiring twice the rate and a clear time gain keeps handoff rare.
            return synchronized(idleLanes) {
                val candidate = idleLanes.maxByOrNull { it.bytesPerSecond } ?: return@synchronized null
                val candidateRate = candidate.bytesPerSecond
                if (candidateRate <= 0.0) return@synchronized null
                if (candidateRate < currentRate * 2.0) return@synchronized null
                val candidateSeconds = remainingBytes / candidateRate
                val currentSeconds = remainingBytes / currentRate
                candidate.takeIf { candidateSeconds + MIN_HANDOFF_GAIN_SECONDS < currentSeconds }
            }
        }

        private fun bytesPerSecond(bytes: Int, elapsedNanos: Long): Double =
            bytes * 1_000_000_000.0 / elapsedNanos.coerceAtLeast(1L)

        /**
         * Polls every 250 ms so maybeHandoff runs on the reading thread while it waits; failures
         * come back as IOException.
         */
        fun awaitData(): ByteArray {
            while (true) {
                try {
                    return task.get(250L, TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    maybeHandoff()
                } catch (error: ExecutionException) {
                    throw (error.cause as? IOException) ?: IOException(error.cause)
                } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw IOException(error)
                } catch (error: CancellationException) {
                    throw IOException(error)
                }
            }
        }

        fun cancel() {
            // The flag is set first so fetch's own checks stop any further request before the call
            // and the task are canceled.
            canceled.set(true)
            activeRequest.getAndSet(null)?.call?.cancel()
            task.cancel(true)
            // Releases anyone blocked in awaitFirstBytes even if the task never ran.
            ready.countDown()
        }
    }

    /**
     * Holds as many lanes as the worker pool has threads, so each running fetch can take one.
     */
    private val idleLanes = ArrayList<Lane>(LANES).apply { repeat(LANES) { add(Lane()) } }
    private val pending = ArrayDeque<Part>()
    private var nextOffset = start
    private var current: ByteArrayInputStream? = null
    private var closed = false
    private val oneByte = ByteArray(1)

    init {
        scheduleNextPart(firstPartBytes)
        repeat(15) { scheduleNextPart(partBytes) }
    }

    /** Waits up to [timeoutMs] for the first part to start receiving bytes. */
    fun awaitFirstBytes(timeoutMs: Long): Boolean {
        val part = pending.first()
        return try {
            // False on timeout and also when ready was released by failure or cancel before any
            // byte arrived.
            part.ready.await(timeoutMs, TimeUnit.MILLISECONDS) && part.receiving
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    override fun read(): Int = if (read(oneByte, 0, 1) == -1) -1 else oneByte[0].toInt() and 0xff

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || off > b.size - len) throw IndexOutOfBoundsException()
        if (len == 0) return 0
        check(!closed) { "Download stream is closed" }
        val source = current
        // A missing or exhausted buffer both count as -1, which moves on to the next part.
        val read = source?.read(b, off, len) ?: -1
        if (read >= 0) return read
        val part = pending.firstOrNull() ?: return -1
        val data = part.awaitData()
        // Removed only after awaitData succeeds, so a failed part stays pending and close cancels
        // it.
        pending.removeFirst()
        // Replaces the consumed part so the number of parts in flight stays constant until the
        // range runs out.
        scheduleNextPart(partBytes)
        val next = data.inputStream()
        current = next
        return next.read(b, off, len)
    }

    override fun close() {
        if (closed) return
        closed = true
        pending.forEach(Part::cancel)
        pending.clear()
        current = null
        // Clears the process-wide reservation so tryOpen can open another stream.
        reserved.set(false)
    }

    private fun scheduleNextPart(maxBytes: Int) {
        val partStart = nextOffset
        if (partStart >= total) return
        // With nextOffset 0, total 100 and maxBytes 64, the part is 0..63 and the next one 64..99.
        val partEnd = partStart + minOf(maxBytes.toLong(), total - partStart) - 1L
        nextOffset = partEnd + 1L
        Part(partStart, partEnd)
    }

    /**
     * Lanes are taken from the end of the list, so the most recently returned lane is reused
     * first.
     */
    private fun takeLane(): Lane = synchronized(idleLanes) { idleLanes.removeAt(idleLanes.lastIndex) }

    private fun returnLane(lane: Lane): Boolean = synchronized(idleLanes) { idleLanes.add(lane) }

    /**
     * Trades the active lane for the preferred one only if the preferred lane is still idle.
     */
    private fun swapLane(active: Lane, preferred: Lane): Lane? = synchronized(idleLanes) {
        if (!idleLanes.remove(preferred)) {
            null
        } else {
            idleLanes.add(active)
            preferred
        }
    }

    companion object {
        const val LANES = 8
        private const val MAX_PART_ATTEMPTS = 5
        private const val MIN_HANDOFF_GAIN_SECONDS = 0.75
        /**
         * Shared by all instances; only one stream may hold the lanes at once.
         */
        private val reserved = AtomicBoolean()
        /**
         * Fixed at LANES daemon threads; extra parts wait in the unbounded queue, which
         * maybeHandoff checks.
         */
        private val workers = ThreadPoolExecutor(
            LANES,
            LANES,
            0L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue()
        ) { runnable -> Thread(runnable, "WebDownloadRange").apply { isDaemon = true } }

        /** Returns null when the range is empty or another stream already holds the lanes. */
        fun tryOpen(
            start: Long,
            total: Long,
            firstPartBytes: Int,
            partBytes: Int,
            handoffAfterMs: Long,
            nanoTime: () -> Long,
            createCall: (ConnectionPool?, Long, Long) -> Call,
            readPart: (Call, Long, Long, ByteArray, Int, (Int) -> Unit) -> Unit,
            canRetry: (IOException) -> Boolean,
            onRetry: (Long, Long, IOException) -> Unit,
            onHandoff: (Long, Long) -> Unit
        ): RangeDownloadStream? {
            // The reservation is taken only for a non-empty range, so every opened stream starts
            // with at least one part.
            if (start < total && reserved.compareAndSet(false, true)) {
                return RangeDownloadStream(
                    start,
                    total,
                    firstPartBytes,
                    partBytes,
                    handoffAfterMs,
                    nanoTime,
                    createCall,
                    readPart,
                    canRetry,
                    onRetry,
                    onHandoff
                )
            }
            return null
        }
    }
}
