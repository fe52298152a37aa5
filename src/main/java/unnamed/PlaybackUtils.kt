/*
 * Playback helpers: a Compose effect that passes the player to a controller when the hosting
 * lifecycle stops, plus plain functions for name filtering, choosing a resume position and
 * formatting a time. The effect adds its observer while it is in composition and removes it on
 * dispose.
 */
package unnamed

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Locale

/**
 * Observes the current lifecycle and, when it stops with [releaseOnStop] set,
 * hands the player to [playback].
 */
@Composable
fun PlaybackLifecycleEffect(
    playback: PlaybackController?,
    player: MediaPlayer?,
    releaseOnStop: Boolean
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // These keys restart the effect whenever the lifecycle, controller, player or flag changes, so
    // the observer never keeps stale values.
    DisposableEffect(lifecycle, playback, player, releaseOnStop) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && releaseOnStop && player != null && playback != null) {
                playback.onPlayerStopped(player)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}

/**
 * Only the query is trimmed, not the name, and a blank query matches every name.
 */
fun matchesQuery(name: String, query: String): Boolean = name.contains(query.trim(), ignoreCase = true)

/** Returns the saved position if it is at least [MIN_POSITION_MS] and before the end, otherwise 0. */
fun validSavedPosition(savedMs: Int, durationMs: Int): Int {
    // Example with a duration of 60000: a saved 500 gives 0, a saved 5000 gives 5000, and a saved
    // 60000 gives 0.
    return savedMs.takeIf { it >= MIN_POSITION_MS && it < durationMs } ?: 0
}

fun formatTime(positionMs: Int): String {
    // Integer division drops leftover milliseconds, so 3725000 gives 3725 seconds and "1:02:05",
    // while 65000 gives "1:05".
    val totalSeconds = positionMs / 1000

    return if (totalSeconds >= 3600) {
        String.format(Locale.ROOT, "%d:%02d:%02d", totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60)
    } else {
        String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}

internal const val MIN_POSITION_MS = 1000
