/*
 * Turns a directory listing into gallery video items: folder entries are dropped and each
 * remaining entry builds its item from the root uri and a position. Since mapIndexed runs after
 * filtering, the index counts only non-folder entries, so for folder, video, video the videos get
 * 0 and 1.
 */
package unnamed

import android.net.Uri

// Builds the video items for the non-folder entries under the root
internal class DeviceVideoLoader(
    private val entries: List<DeviceEntry>,
    private val root: Uri
) {
    suspend fun loadVideos(): List<GalleryItem> {
        return entries.asSequence()
            .filterNot { isFolderEntry(it) }
            .mapIndexed { index, entry -> mapToVideoItem(root, index, entry) }
            .toList()
    }

    private fun isFolderEntry(entry: DeviceEntry): Boolean {
        return checkEntryFlag(entry)
    }

    private fun mapToVideoItem(uri: Uri, index: Int, entry: DeviceEntry): GalleryItem {
        return createVideoItem(uri, index, entry)
    }

    private fun checkEntryFlag(entry: DeviceEntry): Boolean {
        return entry.isFolder
    }

    private fun createVideoItem(uri: Uri, index: Int, entry: DeviceEntry): GalleryItem {
        return entry.buildVideoItem(uri, index)
    }
}
