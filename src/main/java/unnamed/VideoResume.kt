package unnamed

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Records one video's position in [history] under [key], [title] and [folders], and seeks a
 * prepared player back to the saved position. Nothing is recorded before [start]'s seek is done or
 * after [stop], so the position 0 of a fresh player never replaces the saved one.
 */
class VideoResumeTracker(
    private val history: WatchHistory,
    private val key: String,
    private val title: String,
    private val folders: List<String>,
) {
    private var tracking = false

    /**
     * Seeks [player] to the saved position if validSavedPosition keeps it and, once the seek is done
     * (at once without one), starts recording and calls [onStarted].
     */
    fun start(player: MediaPlayer, onStarted: () -> Unit) {
        tracking = false
        val saved = validSavedPosition(history.getSavedPosition(key), player.duration)
        if (saved <= 0) {
            tracking = true
            onStarted()
            return
        }
        player.setOnSeekCompleteListener {
            it.setOnSeekCompleteListener(null)
            tracking = true
            onStarted()
        }
        player.seekTo(saved)
    }

    fun stop() {
        tracking = false
    }

    /** Records the position while playing (polled) and before the player is released. */
    fun onProgress(player: MediaPlayer) {
        if (tracking) record(player.currentPosition)
    }

    /** Records the position when playback pauses or the page is left. */
    fun onPlaybackState(player: MediaPlayer, isCurrentPage: Boolean, isPlaying: Boolean) {
        if (tracking && !(isCurrentPage && isPlaying)) record(player.currentPosition)
    }

    private fun record(position: Int) {
        history.recordEntry(WatchEntry(key, title, position, folders))
    }
}

/** Once [player] is prepared, starts [resume] on it (seeking to the saved position). */
@Composable
fun VideoResumeEffect(resume: VideoResumeTracker, player: MediaPlayer?, isPrepared: Boolean) {
    LaunchedEffect(resume, player, isPrepared) {
        if (player != null && isPrepared) resume.start(player) {}
    }
}
