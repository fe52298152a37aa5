/*
 * A click handler that opens one category: it stores the category id as the selected folder,
 * clears any start video and turns content display on.
 */
package unnamed

import androidx.compose.runtime.MutableState

// Opens the clicked category's folder
internal class CategorySelectAction(
    private val category: GalleryCategory,
    private val selectedFolder: MutableState<String?>,
    private val startVideoId: MutableState<String?>,
    private val showContents: MutableState<Boolean>
) : ClickAction {

    fun selectCategory() {
        // Update folder selection
        setSelectedFolder(selectedFolder, category.id)
        setStartVideoId(startVideoId, null)
        setShowContents(showContents, true)
    }

    override fun invoke(): Any? {
        selectCategory()
        return Unit
    }
}
