package unnamed

import android.os.Build
import android.os.SystemClock
import java.util.concurrent.TimeUnit

/**
 * Forcibly terminates the process. Uses `destroyForcibly()` on API ≥ 26 and
 * falls back to `destroy()` below that.
 */
internal fun destroyForcibly(process: Process) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        process.destroyForcibly()
    } else {
        // destroyForcibly() needs API 26, so older devices can only repeat the plain destroy().
        process.destroy()
    }
}

/**
 * Sends `destroy()`, waits up to [timeoutMs], and escalates to
 * `destroyForcibly()` (waiting up to [timeoutMs] again) if the process is
 * still alive.
 *
 * Returns `true` only if the process exited after the plain `destroy()`.
 *
 * Blocks the calling thread while waiting; do not call on the UI thread.
 */
internal fun destroyAndAwait(process: Process, timeoutMs: Long = 200L): Boolean {
    // Worst case blocks about twice timeoutMs, 400 ms with the default.
    process.destroy()
    return try {
        if (awaitExit(process, timeoutMs)) return true
        destroyForcibly(process)
        awaitExit(process, timeoutMs)
        false
    } catch (_: Exception) {
        false
    }
}

/** Returns true if the process has not yet exited. */
internal fun isProcessAlive(process: Process): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return process.isAlive
    }
    return try {
        process.exitValue()
        false
    } catch (_: IllegalThreadStateException) {
        true
    }
}

/** Blocks up to [timeoutMs] ms for [process] to exit; true if it did. */
internal fun awaitExit(process: Process, timeoutMs: Long): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
    }
    val deadline = SystemClock.elapsedRealtime() + timeoutMs
    // Polls every 50 ms, so it can overrun the deadline by one sleep; a timeout of zero or less
    // returns false without checking.
    while (SystemClock.elapsedRealtime() < deadline) {
        try {
            process.exitValue()
            return true
        } catch (_: IllegalThreadStateException) {
            try {
                Thread.sleep(50)
            } catch (_: InterruptedException) {
                // Restore the interrupt flag so callers still see the interruption.
                Thread.currentThread().interrupt()
                return false
            }
        }
    }
    return false
}
