/*
 * Wires a MediaPlayer's prepared, size-change, completion and error callbacks into Compose state
 * that the UI observes. On prepare, the duration and dimensions are stored, any existing surface
 * is attached and the resume tracker is started. The tracker is given a callback that publishes
 * the position and sets isPrepared. Completion stops the tracker, and errors set the failure flag.
 * The listeners need to be in place before prepareAsync so the prepared event is not missed.
 */
package unnamed

import android.media.MediaPlayer
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun VideoListenerSetupJob(
    mediaPlayer: MediaPlayer,
    resume: VideoResumeTracker,
    duration: MutableIntState,
    videoWidth: MutableIntState,
    videoHeight: MutableIntState,
    surfaceHolder: MutableState<SurfaceHolder?>,
    currentPosition: MutableIntState,
    isPrepared: MutableState<Boolean>,
    isActivePage: State<Boolean>,
    onVideoCompleted: State<() -> Unit>,
    playbackFailed: MutableState<Boolean>
) {
    mediaPlayer.setOnPreparedListener { player ->
        onPrepared(
            resume,
            duration,
            videoWidth,
            videoHeight,
            surfaceHolder,
            currentPosition,
            isPrepared,
            player
        )
    }
    // Overwrites the dimensions read at prepare time whenever the stream reports a new size.
    mediaPlayer.setOnVideoSizeChangedListener { _, width, height ->
        storeVideoSize(videoWidth, videoHeight, width, height)
    }
    mediaPlayer.setOnCompletionListener {
        onCompletion(resume, isActivePage, onVideoCompleted)
    }
    mediaPlayer.setOnErrorListener { _, _, _ ->
        onError(playbackFailed)
    }
}

private fun onPrepared(
    resume: VideoResumeTracker,
    duration: MutableIntState,
    videoWidth: MutableIntState,
    videoHeight: MutableIntState,
    surfaceHolder: MutableState<SurfaceHolder?>,
    currentPosition: MutableIntState,
    isPrepared: MutableState<Boolean>,
    player: MediaPlayer
) {
    duration.value = player.duration
    videoWidth.value = player.videoWidth
    videoHeight.value = player.videoHeight
    // If no holder exists yet, no display is attached here.
    surfaceHolder.value?.let { holder ->
        player.setDisplay(holder)
    }
    // isPrepared becomes true only when the tracker invokes this callback, not directly on
    // prepare.
    resume.start(player) {
        updateCurrentPosition(currentPosition, isPrepared, player)
    }
}

private fun updateCurrentPosition(
    currentPosition: MutableIntState,
    isPrepared: MutableState<Boolean>,
    player: MediaPlayer
) {
    val position = player.currentPosition
    currentPosition.value = position
    isPrepared.value = true
}

private fun storeVideoSize(
    videoWidth: MutableIntState,
    videoHeight: MutableIntState,
    width: Int,
    height: Int
) {
    videoWidth.value = width
    videoHeight.value = height
}

private fun onCompletion(
    resume: VideoResumeTracker,
    isActivePage: State<Boolean>,
    onVideoCompleted: State<() -> Unit>
) {
    resume.stop()
    // Reads the state at completion time, so an inactive page stops its tracker but skips the
    // callback.
    if (isActivePage.value) {
        onVideoCompleted.value()
    }
}

private fun onError(playbackFailed: MutableState<Boolean>): Boolean {
    playbackFailed.value = true
    // Returning true tells MediaPlayer the error was handled, so the completion listener is not
    // called.
    return true
}
