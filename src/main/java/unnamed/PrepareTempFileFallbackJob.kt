/*
 * Uses the temporary file's absolute path as the player source, then starts asynchronous
 * preparation.
 */
package unnamed

import android.media.MediaPlayer
import java.io.File

suspend fun PrepareTempFileFallbackJob(
    player: MediaPlayer,
    tempFile: File
) {
    player.setDataSource(tempFile.absolutePath)
    player.prepareAsync()
}
