/*
 * A click handler for one gallery entry that first clears the missing-recent flag. A directory
 * switches the load state to Loading and is pushed onto the folder stack; any other entry has its
 * id set as the playing id.
 */
package unnamed

import androidx.compose.runtime.MutableState

// Handles a click on a gallery entry: folders are opened, videos are played
internal class EntryClickAction(
    private val entry: GalleryDeviceDocument,
    private val missingRecent: MutableState<Boolean>,
    private val state: MutableState<FolderLoadState>,
    private val folders: MutableState<List<GalleryDeviceDocument>>,
    private val playingId: MutableState<String?>
) : ClickAction {

    fun onEntryClick() {
        setMissingRecent(missingRecent, false)
        if (entry.isDirectory) {
            setLoadState(state, FolderLoadState.Loading)
            val currentFolders = getFolderEntries(folders)
            // The opened folder goes first, so with the stack [A] opening B gives [B, A].
            val updatedFolders = listOf(entry) + currentFolders
            setFolderEntries(folders, updatedFolders)
        } else {
            setPlayingId(playingId, entry.id)
        }
    }

    override fun invoke(): Any? {
        onEntryClick()
        return Unit
    }
}
