package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// The state and function shapes the gallery's compiled-form pieces (row contents, click actions,
// key functions, player jobs) are written against.

/** A screen state the pieces read and write. */
typealias StateHolder<T> = MutableState<T>

/** A state the pieces only read (an updated value such as the current page or callback). */
typealias StateDelegate<T> = State<T>

/** A time in milliseconds as the player reports it. */
typealias TimeState = MutableIntState

/** A video width or height in pixels. */
typealias DimensionState = MutableIntState

/** A counter bumped each time a folder listing is to be redone. */
typealias LoadCounterState = MutableIntState

/** A lazy list row's content in compiled form: (LazyItemScope, index, Composer, changed). */
interface ItemContent : (Any?, Any?, Any?, Any?) -> Any?

/** A click handler in compiled form. */
interface ClickAction : () -> Any?

/** A lazy list key or content-type function in compiled form. */
interface ItemKeyFunction : (Any?) -> Any?

fun setSelectedFolder(holder: StateHolder<String?>, value: String?) { holder.value = value }
fun setStartVideoId(holder: StateHolder<String?>, value: String?) { holder.value = value }
fun setShowContents(holder: StateHolder<Boolean>, value: Boolean) { holder.value = value }
fun setMissingRecent(holder: StateHolder<Boolean>, value: Boolean) { holder.value = value }
fun setLoadState(holder: StateHolder<FolderLoadState>, value: FolderLoadState) { holder.value = value }
fun getFolderEntries(holder: StateHolder<List<GalleryDeviceDocument>>): List<GalleryDeviceDocument> = holder.value
fun setFolderEntries(holder: StateHolder<List<GalleryDeviceDocument>>, value: List<GalleryDeviceDocument>) { holder.value = value }
fun setPlayingId(holder: StateHolder<String?>, value: String?) { holder.value = value }
fun setPendingVideoId(holder: StateHolder<String?>, value: String?) { holder.value = value }
fun setFlagValue(holder: StateHolder<Boolean>, value: Boolean) { holder.value = value }
fun getLoadCounter(holder: LoadCounterState): Int = holder.intValue
fun setLoadCounter(holder: LoadCounterState, value: Int) { holder.intValue = value }

/** Draws the gallery's folder row (GalleryLibrary's FolderToggleRow) into [composer]. */
fun showFolderToggleRow(label: String, filled: Boolean, onClick: ClickAction, composer: Composer, changed: Int) {
    val row: @Composable () -> Unit = { FolderToggleRow(label, filled) { onClick() } }
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, changed)
}
