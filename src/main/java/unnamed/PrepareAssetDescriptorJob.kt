/*
 * Points a MediaPlayer at an asset file descriptor, then starts asynchronous preparation.
 */
package unnamed

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer

suspend fun PrepareAssetDescriptorJob(
    descriptor: AssetFileDescriptor,
    player: MediaPlayer
) {
    // A negative declared length means the extent is unknown, so the whole descriptor is used.
    if (descriptor.declaredLength >= 0L) {
        player.setDataSource(
            descriptor.fileDescriptor,
            descriptor.startOffset,
            descriptor.declaredLength
        )
    } else {
        player.setDataSource(descriptor.fileDescriptor)
    }

    player.prepareAsync()
}
