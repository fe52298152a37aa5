/*
 * Draws one category row of a lazy list: the category at the given index is shown by name through
 * showFolderToggleRow, always marked as a folder, with a click action that opens it. The action is
 * kept in the composer's remembered slot and rebuilt only when the category or one of the three
 * shared states changes, so recompositions reuse it. invoke casts its four untyped arguments and
 * forwards them to renderItem.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState

// ItemContent that renders a clickable category row in the lazy list
class CategoryItemContent(
    private val items: List<GalleryCategory>,
    private val selectedFolder: MutableState<String?>,
    private val startVideoId: MutableState<String?>,
    private val showContents: MutableState<Boolean>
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
        // The body runs unless the change bits show nothing relevant changed and the composer
        // allows skipping; in that case skipToGroupEnd keeps the earlier row.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val category = items[index]
            composer.startReplaceGroup(-1090816376)
            val text = category.name
            val invalid = composer.changed(selectedFolder) or composer.changed(category) or
                composer.changed(startVideoId) or composer.changed(showContents)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks a slot never written, so the first composition always creates
            // the action.
            if (invalid || onClick === Composer.Empty) {
                onClick = CategorySelectAction(
                    category,
                    selectedFolder,
                    startVideoId,
                    showContents
                )
                composer.updateRememberedValue(onClick)
            }
            showFolderToggleRow(text, true, onClick as ClickAction, composer, 48)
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
