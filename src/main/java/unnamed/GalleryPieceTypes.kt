package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// The function shapes the gallery's compiled-form pieces (row contents, click actions, key
// functions) are written against, and the state accessors they call.

/** A lazy list row's content in compiled form: (LazyItemScope, index, Composer, changed). */
interface ItemContent : (Any?, Any?, Any?, Any?) -> Any?

/** A click handler in compiled form. */
interface ClickAction : () -> Any?

/** A lazy list key or content-type function in compiled form. */
interface ItemKeyFunction : (Any?) -> Any?

fun setSelectedFolder(holder: MutableState<String?>, value: String?) { holder.value = value }
fun setStartVideoId(holder: MutableState<String?>, value: String?) { holder.value = value }
fun setShowContents(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
fun setMissingRecent(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
fun setLoadState(holder: MutableState<FolderLoadState>, value: FolderLoadState) { holder.value = value }
fun getFolderEntries(holder: MutableState<List<GalleryDeviceDocument>>): List<GalleryDeviceDocument> = holder.value
fun setFolderEntries(holder: MutableState<List<GalleryDeviceDocument>>, value: List<GalleryDeviceDocument>) { holder.value = value }
fun setPlayingId(holder: MutableState<String?>, value: String?) { holder.value = value }
fun setPendingVideoId(holder: MutableState<String?>, value: String?) { holder.value = value }
fun setFlagValue(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }
fun getLoadCounter(holder: MutableIntState): Int = holder.intValue
fun setLoadCounter(holder: MutableIntState, value: Int) { holder.intValue = value }

/** Draws the gallery's folder row (GalleryLibrary's FolderToggleRow) into [composer]. */
fun showFolderToggleRow(label: String, filled: Boolean, onClick: ClickAction, composer: Composer, changed: Int) {
    val row: @Composable () -> Unit = { FolderToggleRow(label, filled) { onClick() } }
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, changed)
}
