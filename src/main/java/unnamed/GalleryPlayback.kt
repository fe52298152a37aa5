package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import java.io.IOException
import java.util.Locale

/** Where the slideshow or the player goes next; [reshuffle] asks for a new order before moving. */
data class PlaybackStep(val targetIndex: Int, val reshuffle: Boolean)

/** The next index; past the last item it wraps to 0 when [loop] is on (reshuffling when [shuffle] is on), else null. */
fun nextPlaybackStep(currentIndex: Int, size: Int, loop: Boolean, shuffle: Boolean): PlaybackStep? = when {
    currentIndex + 1 < size -> PlaybackStep(currentIndex + 1, false)
    loop && size > 0 -> PlaybackStep(0, shuffle)
    else -> null
}

fun applyPlaybackSpeed(player: MediaPlayer, speed: Float) {
    player.playbackParams = PlaybackParams().setSpeed(speed)
}

private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

private fun speedLabel(speed: Float) = String.format(Locale.ROOT, "%sx", speed.toString().removeSuffix(".0"))

/** A button showing the speed; it opens a menu of speeds and tells [onMenuChange] when the menu opens or closes. */
@Composable
fun PlaybackSpeedSelector(speed: Float, onSpeedChange: (Float) -> Unit, onMenuChange: (Boolean) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val setOpen = { value: Boolean -> open = value; onMenuChange(value) }
    Box {
        TextButton(onClick = { setOpen(true) }) { Text(speedLabel(speed), color = Color.White) }
        DropdownMenu(expanded = open, onDismissRequest = { setOpen(false) }) {
            PLAYBACK_SPEEDS.forEach { choice ->
                DropdownMenuItem(text = { Text(speedLabel(choice)) }, onClick = {
                    onSpeedChange(choice)
                    setOpen(false)
                })
            }
        }
    }
}

/**
 * A SurfaceView (through AndroidView) fitted to the video's aspect ratio once its size is known;
 * the holder callbacks are handed on.
 */
@Composable
fun VideoSurface(
    videoWidth: Int,
    videoHeight: Int,
    zOrderMediaOverlay: Boolean,
    modifier: Modifier,
    onSurfaceCreated: (SurfaceHolder) -> Unit,
    onSurfaceChanged: ((SurfaceHolder) -> Unit)?,
    onSurfaceDestroyed: (SurfaceHolder) -> Unit,
) {
    val created by rememberUpdatedState(onSurfaceCreated)
    val changed by rememberUpdatedState(onSurfaceChanged)
    val destroyed by rememberUpdatedState(onSurfaceDestroyed)
    Box(modifier, contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    setZOrderMediaOverlay(zOrderMediaOverlay)
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) = created(holder)
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                            changed?.invoke(holder)
                        }
                        override fun surfaceDestroyed(holder: SurfaceHolder) = destroyed(holder)
                    })
                }
            },
            modifier = if (videoWidth > 0 && videoHeight > 0) {
                Modifier.aspectRatio(videoWidth.toFloat() / videoHeight)
            } else {
                Modifier.fillMaxSize()
            },
        )
    }
}

object BitmapDecoder {
    /** Decodes PNG, JPEG, WebP, GIF or BMP bytes. */
    fun decode(bytes: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not a decodable image")
}
