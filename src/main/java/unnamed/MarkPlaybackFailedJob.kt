/*
 * Marks playback as failed by setting the shared flag to true.
 */
package unnamed

import androidx.compose.runtime.MutableState

suspend fun MarkPlaybackFailedJob(playbackFailed: MutableState<Boolean>) {
    playbackFailed.value = true
}
