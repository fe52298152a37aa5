/*
 * Lists the children of one folder in a document tree through a content provider, keeping
 * subfolders and files that isVideoFile judges to be video, and returns them deduplicated and
 * sorted. The query runs on the IO dispatcher under a CancellationSignal, which a sibling
 * coroutine fires when the calling scope is cancelled. buildVideoItem turns a listed document into
 * a GalleryItem whose URI is rebuilt from the tree, and FolderLoadState wraps a listing for
 * display.
 */
package unnamed

import android.content.ContentResolver
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun isVideoFile(mime: String?, name: String): Boolean {
    // A video/ type in any case returns true at once; any other concrete type, such as image/png,
    // returns false without checking the name.
    if (mime != null && mime.startsWith("video/", ignoreCase = true)) {
        return true
    } else {
        // Without a usable MIME type, fall back to the file extension.
        if (mime == null || mime.isBlank() || mime == "application/octet-stream") {
            // For "Clip.MP4" the extension is "MP4", lowered to "mp4" before the lookup; a name
            // without a dot gives an empty extension.
            val ext: String = name.substringAfterLast('.', "")
            val lowerExt: String = ext.lowercase(Locale.ROOT)
            val mimeFromExtension: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt)
            if (mimeFromExtension != null && mimeFromExtension.startsWith("video/")) {
                return true
            }
        }

        return false
    }
}

/**
 * directoryId defaults to the tree's root document, so callers pass it only to open a subfolder.
 */
suspend fun readGalleryDeviceDirectory(
    resolver: ContentResolver,
    tree: Uri,
    directoryId: String = DocumentsContract.getTreeDocumentId(tree)
): List<GalleryDeviceDocument> = coroutineScope {
    val cancellation = CancellationSignal()
    // Cancels the running provider query once this scope is cancelled.
    val cancelQuery = launch {
        try {
            awaitCancellation()
        } finally {
            cancellation.cancel()
        }
    }
    try {
        withContext(Dispatchers.IO) {
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, directoryId)
            val projection = arrayOf("document_id", "_display_name", "mime_type", "last_modified")
            // The projection order fixes the column indexes read below; a null cursor ends in an
            // IllegalStateException, and use closes the cursor even when the loop throws.
            val documents = resolver.query(childrenUri, projection, null, null, null, cancellation)?.use { cursor ->
                buildList<GalleryDeviceDocument> {
                    while (cursor.moveToNext()) {
                        // Checked on each row, so a cancelled scope stops a long listing between
                        // rows.
                        coroutineContext.ensureActive()
                        val id: String = cursor.getString(0) ?: continue
                        // A missing or blank display name falls back to the document id, and a row
                        // with no id is skipped.
                        val displayName: String = cursor.getString(1)?.takeUnless { it.isBlank() } ?: id
                        val mime: String? = cursor.getString(2)
                        val isDirectory = mime == "vnd.android.document/directory"
                        if (!isDirectory && !isVideoFile(mime, displayName)) {
                            continue
                        }
                        add(GalleryDeviceDocument(id, displayName, isDirectory, cursor.getLong(3)))
                    }
                }
            } ?: error("Directory provider returned no listing")

            // Directories first, then by name ignoring case, then by id.
            documents
                .distinctBy { it.id }
                .sortedWith(
                    compareBy<GalleryDeviceDocument> { !it.isDirectory }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                        .thenBy { it.id }
                )
        }
    } finally {
        // The watcher ends only when cancelled, and coroutineScope waits for its children, so
        // without this cancel the function would never return.
        cancelQuery.cancel()
    }
}

fun GalleryDeviceDocument.buildVideoItem(treeUri: Uri, sortIndex: Int): GalleryItem {
    return GalleryItem(
        id,
        DocumentsContract.buildDocumentUriUsingTree(treeUri, id).toString(),
        "VIDEO",
        name,
        sortIndex = sortIndex,
        createdAt = lastModified
    )
}

/** One child of a device folder as readGalleryDeviceDirectory lists it: a folder or a video. */
data class GalleryDeviceDocument(
    val id: String,
    val name: String,
    val isDirectory: Boolean,
    val lastModified: Long,
) {
    val isFolder: Boolean get() = isDirectory
}

typealias DeviceEntry = GalleryDeviceDocument

/** The listing of the open device folder. */
sealed interface FolderLoadState {
    data object Loading : FolderLoadState
    data class Loaded(val entries: List<GalleryDeviceDocument>) : FolderLoadState
    data object Error : FolderLoadState
}
