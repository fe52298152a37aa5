package unnamed

// Handles a click on a gallery entry: folders are opened, videos are played
internal class EntryClickAction(
    private val entry: DeviceEntry,
    private val missingRecent: StateHolder,
    private val state: StateHolder,
    private val folders: StateHolder,
    private val playingId: StateHolder
) : ClickAction2 {

    fun onEntryClick() {
        // Any click clears the missing-recent flag first.
        setMissingRecent(missingRecent, false)
        if (entry.isFolder) {
            setLoadState(state, LoadState.Loading)
            val currentFolders = getFolderEntries(folders)
            // The opened folder goes in front, so the list holds the newest folder first.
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
