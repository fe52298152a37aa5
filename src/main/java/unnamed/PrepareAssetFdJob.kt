/*
 * Loads the asset's bytes, from startOffset for length bytes, into the player and then prepares it
 * asynchronously.
 */
package unnamed

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer

suspend fun PrepareAssetFdJob(
    player: MediaPlayer,
    assetFd: AssetFileDescriptor
) {
    player.setDataSource(
        assetFd.fileDescriptor,
        assetFd.startOffset,
        assetFd.length
    )

    player.prepareAsync()
}
