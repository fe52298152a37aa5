/*
 * Restores the position of a previously watched video by walking its recorded folder ids down from
 * the root listing, reading each found folder's directory, then checking that the video is still
 * in the last listing. On success it publishes the video id and folder chain and bumps a revision
 * counter; otherwise it raises the missing-recent flag. The locating flag is cleared in every
 * outcome. findVideoPath drives the same loader with throwaway states.
 */
package unnamed

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException

// Follows the previously watched folder path from the root and restores it if the watched video is still there
internal class WatchedVideosLoader(
    private val entries: List<DeviceEntry>,
    private val watched: WatchEntry,
    private val resolver: ContentResolver,
    private val root: Uri,
    private val pendingVideoId: MutableState<String?>,
    private val folders: MutableState<List<GalleryDeviceDocument>>,
    private val revision: MutableIntState,
    private val missingRecent: MutableState<Boolean>,
    private val locating: MutableState<Boolean>
) {
    suspend fun load() {
        try {
            var currentEntries = entries
            val folderEntries = mutableListOf<DeviceEntry>()
            val iterator = watched.folders.iterator()

            while (iterator.hasNext()) {
                val folderId = iterator.next()
                // The walk stops at the first id not found as a folder in the current listing,
                // leaving folderEntries shorter than the recorded path.
                val folder = currentEntries.firstOrNull { it.isFolder && it.id == folderId } ?: break
                folderEntries.add(folder)
                currentEntries = readGalleryDeviceDirectory(resolver, root, folder.id)
            }

            // Only a full match counts: with recorded path [A, B] and only A found, size 1 differs
            // from 2 and the video is treated as missing.
            if (folderEntries.size == watched.folders.size) {
                val videoExists = currentEntries.any { it.id == watched.id && !it.isFolder }
                if (videoExists) {
                    setPendingVideoId(pendingVideoId, watched.id)
                    setFolderEntries(folders, folderEntries)
                    val counter = getLoadCounter(revision)
                    setLoadCounter(revision, counter + 1)
                    return
                }
            }

            setMissingRecent(missingRecent, true)
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is neither logged nor reported as a missing
            // video.
            throw error
        } catch (error: Exception) {
            AppLogger.e("Gallery", "Unable to locate previously watched video", error)
            setMissingRecent(missingRecent, true)
        } finally {
            setFlagValue(locating, false)
        }
    }
}

/**
 * The folders from the tree root down to [recent]'s video, walked through [recent]'s recorded folder
 * ids by WatchedVideosLoader; null when the path or the video is gone.
 */
internal suspend fun findVideoPath(
    resolver: ContentResolver,
    root: Uri,
    entries: List<GalleryDeviceDocument>,
    recent: WatchEntry,
): List<GalleryDeviceDocument>? {
    val found = mutableStateOf<String?>(null)
    val folders = mutableStateOf(emptyList<GalleryDeviceDocument>())
    val missing = mutableStateOf(false)
    WatchedVideosLoader(entries, recent, resolver, root, found, folders, mutableIntStateOf(0), missing, mutableStateOf(true)).load()
    return if (found.value != null && !missing.value) folders.value else null
}
