/*
 * Draws one entry row of a lazy list: the entry at the given index is shown by name through
 * showFolderToggleRow, flagged as a folder only when it is a directory, with an EntryClickAction
 * as its click handler. The action is remembered in the composer and rebuilt only when the entry
 * or the folder stack state changes; changes to the other three states do not rebuild it. invoke
 * casts its untyped arguments and forwards them to renderItem.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState

// Renders one gallery entry row of the lazy list
class FolderItemContent(
    private val items: List<GalleryDeviceDocument>,
    private val folders: MutableState<List<GalleryDeviceDocument>>,
    private val missingRecent: MutableState<Boolean>,
    private val state: MutableState<FolderLoadState>,
    private val playingId: MutableState<String?>
) : ItemContent {

    @OptIn(InternalComposeApi::class)
    fun renderItem(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When the change bits allow skipping, skipToGroupEnd keeps the earlier row instead of
        // redrawing it.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val entry = items[index]
            composer.startReplaceGroup(442843445)
            val text = entry.name
            val isFolder = entry.isDirectory
            val invalid = composer.changed(entry) or composer.changed(folders)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = EntryClickAction(entry, missingRecent, state, folders, playingId)
                composer.updateRememberedValue(onClick)
            }
            showFolderToggleRow(text, isFolder, onClick as ClickAction, composer, 0)
            composer.endReplaceGroup()
            return
        }
        composer.skipToGroupEnd()
    }

    override fun invoke(scope: Any?, index: Any?, composer: Any?, change: Any?): Any? {
        renderItem(scope as LazyItemScope, index as Int, composer as Composer, change as Int)
        return Unit
    }
}
