/*
 * Uses a local file's absolute path as the player source, then prepares it asynchronously.
 */
package unnamed

import android.media.MediaPlayer
import java.io.File

suspend fun PrepareLocalFileJob(player: MediaPlayer, localFile: File) {
    player.setDataSource(localFile.absolutePath)
    player.prepareAsync()
}
