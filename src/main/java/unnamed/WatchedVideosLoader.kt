package unnamed

import android.content.ContentResolver
import android.net.Uri
import java.util.concurrent.CancellationException

// Follows the previously watched folder path from the root and restores it if the watched video is still there
internal class WatchedVideosLoader(
    private val entries: List<DeviceEntry>,
    private val watched: WatchedState,
    private val resolver: ContentResolver,
    private val root: Uri,
    private val pendingVideoId: StateHolder,
    private val folders: StateHolder,
    private val revision: LoadCounterState,
    private val missingRecent: StateHolder,
    private val locating: StateHolder
) {
    suspend fun load() {
        try {
            var currentEntries = entries
            val folderEntries = mutableListOf<DeviceEntry>()
            val iterator = watched.ids.iterator()

            // Descends one folder per watched id, starting from the root entries. The walk stops
            // at the first id that is not a folder at the current level.
            while (iterator.hasNext()) {
                val folderId = iterator.next()
                val folder = currentEntries.firstOrNull { it.isFolder && it.id == folderId } ?: break
                folderEntries.add(folder)
                currentEntries = readGalleryDeviceDirectory(resolver, root, folder.id)
            }

            // Only a fully matched path is restored, so a partial walk falls through to missing.
            // With empty ids, the video is looked up among the root entries.
            if (folderEntries.size == watched.ids.size) {
                val videoExists = currentEntries.any { it.id == watched.currentId && !it.isFolder }
                if (videoExists) {
                    setPendingVideoId(pendingVideoId, watched.currentId)
                    setFolderEntries(folders, folderEntries)
                    // The counter is bumped only after the pending id and folders are set.
                    val counter = getLoadCounter(revision)
                    setLoadCounter(revision, counter + 1)
                    return
                }
            }

            setMissingRecent(missingRecent, true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Logger.error("Gallery", "Unable to locate previously watched video", error)
            setMissingRecent(missingRecent, true)
        } finally {
            setFlagValue(locating, false)
        }
    }
}
