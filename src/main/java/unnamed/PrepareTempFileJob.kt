/*
 * Sets the temporary file path as the source and begins asynchronous preparation.
 */
package unnamed

import android.media.MediaPlayer
import java.io.File

suspend fun PrepareTempFileJob(player: MediaPlayer, tempFile: File) {
    player.setDataSource(tempFile.absolutePath)
    player.prepareAsync()
}
