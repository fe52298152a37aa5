/*
 * Shows a gallery of images and videos from bundled assets, which may be encrypted, or from device
 * files, first as a searchable grid or list and then as a swipeable full-screen pager.
 * ShellGallery chooses a device-folder browser or a category browser, and either one opens
 * ShellGalleryPlayback with a narrowed config. Playback sorts or shuffles the items and holds them
 * in one state list. Flags in MutableState switch between the overview and the pager and drive the
 * image slideshow timer, the control auto-hide timer and the video players. Page position can be
 * saved in SharedPreferences, and video progress goes to a VideoResumeTracker backed by
 * WatchHistory.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.SurfaceHolder
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.engawapg.lib.zoomable.ZoomState
import net.engawapg.lib.zoomable.zoomable
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Creates an empty query state and remembers nothing itself; its caller wraps it in
 * rememberSaveable so the text survives recreation.
 */
private inline fun rememberQueryState(): MutableState<String> = mutableStateOf("")

/**
 * Thin readers and writers for MutableState. A read through them during composition still
 * subscribes the caller to that state, so the flags below recompose the screen as usual.
 */
private inline fun getFlag(state: MutableState<Boolean>): Boolean = state.value
private inline fun updateFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private inline fun getQuery(state: MutableState<String>): String = state.value
private inline fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private inline fun getBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value
private inline fun toggleFlag(state: MutableState<Boolean>) { state.value = !state.value }
/**
 * Discards the speed; it serves as the default speed-change handler when no caller handles speed.
 */
private inline fun noopFloat(value: Float) {}
/**
 * Reports the opposite of the given value, so the video play button asks the owner for the inverse
 * of its current isPlaying.
 */
private inline fun invokeNegated(onChange: (Boolean) -> Unit, value: Boolean) {
    onChange(!value)
}

// Items without an id are identified by their asset path.
private val GalleryItem.resumeKey: String
    get() = if (id.isBlank()) assetPath else id

/**
 * Returns a new sorted list and leaves the input untouched. sortedWith is stable, so items with
 * equal keys keep their input order. TYPE puts every item whose type is not exactly "VIDEO" ahead
 * of videos. Any other order string, including "CUSTOM", falls back to sortIndex. For example,
 * DATE_DESC with createdAt values 5, 9 and 1 gives 9, 5, 1.
 */
fun sortItems(items: List<GalleryItem>, sortOrder: String): List<GalleryItem> {
    // Locale.ROOT keeps the match independent of the device language, so "date_desc" still selects
    // DATE_DESC on any device.
    return when (sortOrder.uppercase(Locale.ROOT)) {
        "DATE_DESC" -> items.sortedWith(compareByDescending { it.createdAt })
        "DATE_ASC" -> items.sortedWith(compareBy { it.createdAt })
        "NAME_ASC" -> items.sortedWith(compareBy { it.name.lowercase(Locale.ROOT) })
        "NAME_DESC" -> items.sortedWith(compareByDescending { it.name.lowercase(Locale.ROOT) })
        "TYPE" -> items.sortedWith(compareBy { if (it.type == "VIDEO") 1 else 0 })
        else -> items.sortedWith(compareBy { it.sortIndex })
    }
}

/**
 * Host media arrives as absolute paths, while asset names such as "gallery/item_0.png" are
 * relative, so a leading slash separates the two sources.
 */
private fun isFilePath(path: String): Boolean = path.startsWith("/")

private fun tapSeekTo(
    playerState: MutableState<MediaPlayer?>,
    totalDuration: MutableLongState,
    currentPosition: MutableLongState,
    fraction: Float,
) {
    // Maps a slider fraction in 0..1 to milliseconds: a duration of 120000 and a fraction of 0.25
    // seek to 30000.
    playerState.value?.seekTo((totalDuration.longValue * fraction).toInt())
    // Sets the shown position at once, even with no player, so the slider stays where it was
    // dragged until the polling loop reads the player again.
    currentPosition.longValue = (fraction * totalDuration.longValue).toLong()
}

/**
 * Jumps 10 s ahead, clamped to the duration, and only while enabled (the caller passes
 * isPrepared). For example, position 55000 and duration 60000 give a target of 65000, which clamps
 * to 60000.
 */
private fun seekForward(playerState: MutableState<MediaPlayer?>, enabled: MutableState<Boolean>) {
    playerState.value?.let { player ->
        if (enabled.value) {
            val target = player.currentPosition + 10_000
            val max = player.duration
            player.seekTo(if (target > max) max else target)
        }
    }
}

/**
 * Jumps 10 s back and clamps at zero: position 4000 gives -6000, so the seek goes to 0.
 */
private fun seekBackward(playerState: MutableState<MediaPlayer?>, enabled: MutableState<Boolean>) {
    playerState.value?.let { player ->
        if (enabled.value) {
            val target = player.currentPosition - 10_000
            player.seekTo(if (target < 0) 0 else target)
        }
    }
}

/**
 * Keeps the holder even when no player exists yet, because the prepared listener attaches a stored
 * holder later. A player that already exists is attached right away.
 */
private fun setPlayerDisplay(
    holder: SurfaceHolder,
    holderState: MutableState<SurfaceHolder?>,
    playerState: MutableState<MediaPlayer?>,
) {
    holderState.value = holder
    playerState.value?.setDisplay(holder)
}

/**
 * Reads media bytes with fallbacks. A readable absolute file is read directly. Otherwise the same
 * string goes to the decryptor as an asset name, and if decryptAsset throws anything, the raw
 * asset is read. An IOException from that last read reaches the caller, and both thumbnail and
 * image loaders catch it.
 */
@Throws(IOException::class)
private fun loadAssetBytes(context: Context, decryptor: AssetDecryptor, assetPath: String): ByteArray {
    if (isFilePath(assetPath)) {
        val file = File(assetPath)
        if (file.isFile && file.canRead()) return file.readBytes()
        // A missing or unreadable host file is not fatal: it is logged, and the path is then tried
        // as an asset name.
        AppLogger.w("ShellGallery", "Host media file missing, trying assets: $assetPath")
    }
    return try {
        decryptor.decryptAsset(assetPath)
    } catch (e: Exception) {
        context.assets.open(assetPath).use { it.readBytes() }
    }
}

/**
 * Builds items from the "gallery" asset folder when a config lists none. Encrypted and plain
 * copies collapse into one entry because names are compared with ".enc" removed. Only "item_"
 * files with a known image or video extension are kept. Results are ordered by the number after
 * "item_". Any exception is logged and yields an empty list.
 */
private fun scanGalleryAssets(context: Context): List<GalleryItem> {
    return try {
        val names = context.assets.list("gallery")?.toList().orEmpty()
        if (names.isEmpty()) return emptyList()
        val rawNames = names.toSet()
        // A name such as "item_2.mp4.enc" becomes "item_2.mp4", so the type check reads the real
        // extension.
        val plainNames = names.map { it.removeSuffix(".enc") }.toSet()
        val videoExtensions = setOf("mp4", "webm", "mkv", "avi", "mov", "3gp", "m4v")
        val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")
        plainNames.filter { it.startsWith("item_") }.mapNotNull { name ->
            val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            // Extensions are lowercased first, so "item_1.JPG" counts as an image. Unknown
            // extensions drop the file through the null return.
            val type = when (extension) {
                in videoExtensions -> "VIDEO"
                in imageExtensions -> "IMAGE"
                else -> null
            } ?: return@mapNotNull null
            // Takes the text between "item_" and the first dot: "item_2.mp4" gives 2, while
            // "item_x.png" gives null. A null index means no thumbnail, the raw name as the label,
            // and a sort key of Int.MAX_VALUE, so such files sort last.
            val index = name.substringAfter("item_").substringBefore(".").toIntOrNull()
            val thumbName = if (index != null) "thumb_$index.jpg" else null
            // A thumbnail counts when either "thumb_2.jpg" or its ".enc" copy exists. The path
            // stays the plain name in both cases, as loadAssetBytes tries decryption first.
            val hasThumb = thumbName != null && (thumbName in plainNames || "$thumbName.enc" in rawNames)
            // Labels are 1-based: index 2 is shown as "Media 3".
            val displayName = if (index != null) "Media ${index + 1}" else name
            val item = GalleryItem(
                name,
                "gallery/$name",
                type,
                displayName,
                0L,
                if (hasThumb) "gallery/$thumbName" else null,
            )
            // Pairs each item with its numeric sort key. The pairs are sorted and then unwrapped.
            item to (index ?: Int.MAX_VALUE)
        }.sortedWith(compareBy { it.second }).map { it.first }
    } catch (e: Exception) {
        AppLogger.e("ShellGallery", "Failed to derive gallery assets", e)
        emptyList()
    }
}

/**
 * Preferences file and base key for the saved page. The key gets a suffix per gallery scope in
 * ShellGalleryPlayback.
 */
private const val SHELL_GALLERY_POSITION_PREFS = "shell_gallery"
private const val SHELL_GALLERY_POSITION_KEY = "last_index"

private val Context.defaultPrefs: SharedPreferences
    get() = getSharedPreferences(SHELL_GALLERY_POSITION_PREFS, Context.MODE_PRIVATE)

/**
 * Any string the platform parser rejects, including an empty or malformed one, gives black instead
 * of throwing. For example, "#FF0000" gives red.
 */
fun parseBackground(color: String): Color {
    return try { Color(android.graphics.Color.parseColor(color)) } catch (e: Exception) { Color.Black }
}

/**
 * Returns the latest watch entry only when it points at a video of this config. Items are matched
 * by resumeKey, and the type is compared without case. The entry state is read when this is
 * called, not when it is created.
 */
private fun resumableVideoEntry(entryState: State<WatchEntry?>, config: GalleryConfig): WatchEntry? {
    val entry = entryState.value ?: return null
    return if (config.items.any { it.resumeKey == entry.id && it.type.equals("VIDEO", ignoreCase = true) }) {
        entry
    } else {
        null
    }
}

@Composable
fun ShellGallery(config: GalleryConfig, onBack: () -> Unit, sourceName: String? = null) {
    // Without a source name, both history stores and the bundled store use the "shell" prefix.
    val storeName = sourceName ?: "shell"
    val context = LocalContext.current
    // Host media comes from the device-folder screen, which hands over the chosen items, start
    // index, history store and group. The config is replaced with sequential play, no saved
    // position and the "CUSTOM" order, so sortItems keeps the folder's sortIndex order.
    // useHostFiles makes video players open the paths directly.
    if (config.useHostMedia) {
        DeviceFolderScreen(storeName, onBack) { items, startIndex, resumeStore, resumeGroup, close ->
            ShellGalleryPlayback(
                config = config.copy(
                    items = items,
                    playMode = "SEQUENTIAL",
                    rememberPosition = false,
                    sortOrder = "CUSTOM",
                    useHostMedia = false,
                ),
                onBack = close,
                startIndex = startIndex,
                useHostFiles = true,
                resumeStore = resumeStore,
                resumeGroup = resumeGroup,
            )
        }
    } else {
        // Bundled media keeps its history under "<store>/bundled". Remembering it by storeName
        // gives a new store only when the name changes.
        val resumeStore = remember(storeName) { WatchHistory(context, "$storeName/bundled") }
        val latestEntry = resumeStore.latestEntry.collectAsState()
        // A remembered lambda, not a value, so each call by the browser reads the latest entry at
        // that moment.
        val resumableEntry = remember(latestEntry, config) { { resumableVideoEntry(latestEntry, config) } }
        // A null category opens every item, and only then may an empty list be filled by scanning
        // assets. A picked category filters by categoryId, so an empty category shows the empty
        // message instead. The item key, when given, selects the starting page.
        ShellGalleryCategoryBrowser(config.categories, onBack, resumableEntry) { categoryId, itemKey, close ->
            val scoped = if (categoryId == null) {
                config
            } else {
                config.copy(items = config.items.filter { it.categoryId == categoryId }, useHostMedia = false)
            }
            ShellGalleryPlayback(
                config = scoped,
                onBack = close,
                positionScope = sourceName,
                scanAssetsIfEmpty = categoryId == null,
                resumeStore = resumeStore,
                initialItemKey = itemKey,
            )
        }
    }
}

/**
 * Runs one gallery session. It sorts or shuffles the items, fills an empty list from assets when
 * allowed, and picks a start page. It then shows either the overview or the pager, with
 * page-position saving, an image slideshow timer and auto-hiding controls. State remembered above
 * the overview's early return lives for the whole session. State below it is made anew each time
 * the pager is entered.
 */
@Composable
private fun ShellGalleryPlayback(
    config: GalleryConfig,
    onBack: () -> Unit,
    positionScope: String? = null,
    startIndex: Int? = null,
    useHostFiles: Boolean = false,
    scanAssetsIfEmpty: Boolean = false,
    resumeStore: WatchHistory,
    resumeGroup: List<String> = emptyList(),
    initialItemKey: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val decryptor = remember { AssetDecryptor(context) }
    // Recomputed only when the config changes. "SHUFFLE" shuffles a copy of the sorted list, so
    // each new config gets a fresh random order.
    val items = remember(config) {
        val sorted = sortItems(config.items, config.sortOrder)
        if (config.playMode == "SHUFFLE") sorted.toMutableList().also { Collections.shuffle(it) } else sorted
    }
    // Holds the list actually shown, which may later be replaced by scanned assets or reshuffled.
    // Because it is remembered without a key, only the effect below moves it to a new items list.
    val effectiveItems = remember { mutableStateOf(items) }
    LaunchedEffect(items) {
        // The scan result is used only when non-empty; otherwise the original empty list stays and
        // the empty message appears.
        effectiveItems.value = if (items.isEmpty() && scanAssetsIfEmpty) {
            scanGalleryAssets(context).ifEmpty { items }
        } else {
            items
        }
    }

    // Past this return the list is non-empty. The coerceIn on its indices below relies on that,
    // since coerceIn throws on an empty range.
    if (effectiveItems.value.isEmpty()) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(Strings.galleryEmpty, color = Color.White)
                TextButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        }
        return
    }

    // Start page priority: first the item whose resumeKey equals initialItemKey, then startIndex
    // clamped to the list, then 0. With 5 items and startIndex 12, the pager opens at 4. A null
    // key never matches, because resumeKey is never null.
    val matchedIndex = effectiveItems.value.indexOfFirst { it.resumeKey == initialItemKey }.takeIf { it >= 0 }
    val initialPage = matchedIndex ?: startIndex?.coerceIn(effectiveItems.value.indices) ?: 0
    // initialPage only counts the first time. The page count lambda reads the item state, so the
    // pager follows later changes to the list.
    val pagerState = rememberPagerState(initialPage = initialPage) { effectiveItems.value.size }
    // Derived from the pager, so readers recompose only when the current page really changes.
    val currentIndex = remember { derivedStateOf { pagerState.currentPage } }
    val currentItem = effectiveItems.value.getOrNull(currentIndex.value)
    val prefs = remember { context.defaultPrefs }
    // Each scope gets its own saved index: a scope "abc" uses "last_index_abc", while a null or
    // blank scope shares "last_index".
    val positionKey = remember(positionScope) {
        if (positionScope != null && !positionScope.isBlank()) {
            "${SHELL_GALLERY_POSITION_KEY}_$positionScope"
        } else {
            SHELL_GALLERY_POSITION_KEY
        }
    }
    // The saved position is only used for galleries without videos.
    val rememberLegacyPosition = config.rememberPosition &&
        effectiveItems.value.none { it.type.equals("VIDEO", ignoreCase = true) }
    // Starts false only when a position is to be restored. That stops the save effect from writing
    // page 0 before the restore has run.
    val positionRestored = remember { mutableStateOf(!rememberLegacyPosition) }
    // The overview comes first unless the caller chose a page by index or by item key.
    val showGrid = remember { mutableStateOf(startIndex == null && matchedIndex == null) }
    // Records that the pager was opened directly. In that case back leaves the screen instead of
    // returning to the overview.
    val enteredInPager = remember { mutableStateOf(!getFlag(showGrid)) }
    // Intercepts back only in a pager reached from the overview, returning to the overview. In
    // every other case back goes to outer handlers.
    BackHandler(enabled = !getFlag(showGrid) && !getFlag(enteredInPager)) {
        updateFlag(showGrid, true)
    }

    // Restores the saved page once per session. The value is clamped, so 7 with 5 items becomes 4.
    // A saved page above 0 opens the pager there without showing the overview, and marks the pager
    // as entered directly.
    LaunchedEffect(effectiveItems.value) {
        if (rememberLegacyPosition && !getFlag(positionRestored) && effectiveItems.value.isNotEmpty()) {
            updateFlag(positionRestored, true)
            val saved = prefs.getInt(positionKey, 0).coerceIn(0, effectiveItems.value.size - 1)
            if (saved > 0) {
                pagerState.requestScrollToPage(saved)
                updateFlag(showGrid, false)
                updateFlag(enteredInPager, true)
            }
        }
    }

    // Saves every page change once restoring has finished. The bounds check keeps an out-of-range
    // page from being stored.
    LaunchedEffect(currentIndex.value) {
        if (rememberLegacyPosition && getFlag(positionRestored)) {
            val size = effectiveItems.value.size
            val index = currentIndex.value
            if (index >= 0 && index < size) {
                prefs.edit().putInt(positionKey, currentIndex.value).apply()
            }
        }
    }

    val backgroundColor = remember(config.backgroundColor) { parseBackground(config.backgroundColor) }
    // Set by the overview when the recent-entry row opened the item. It feeds the initial playing
    // state of the pager.
    val resumeRequested = remember { mutableStateOf(false) }

    // While the overview shows, the pager and its effects are not composed. In the open callback,
    // an index of -1 fails the indices check, so the pager stays on its page but still opens. The
    // scroll request comes before the flag change, so the pager first composes at the target page.
    if (getFlag(showGrid)) {
        ShellGalleryOverview(config, effectiveItems.value, backgroundColor, decryptor, resumeStore, onBack) { index, fromResume ->
            updateFlag(resumeRequested, fromResume)
            scope.launch {
                if (index in effectiveItems.value.indices) pagerState.requestScrollToPage(index)
                updateFlag(showGrid, false)
            }
        }
        return
    }

    // Remembered below the overview's return, so this state is reset each time the pager is
    // entered.
    val showControls = remember { mutableStateOf(true) }
    // Playback starts at once when the item was opened from the resume row, by index or by key, or
    // when the config asks for autoplay.
    val isPlaying = remember {
        mutableStateOf(getFlag(resumeRequested) || startIndex != null || matchedIndex != null || config.autoPlay)
    }
    // Saved across recreation, so a chosen speed survives rotation.
    val playbackSpeed = rememberSaveable { mutableFloatStateOf(1f) }
    val speedMenuOpen = remember { mutableStateOf(false) }
    // Measured height of the thumbnail bar in pixels. In dp it lifts the video controls above the
    // bar.
    val thumbnailBarHeight = remember { mutableIntStateOf(0) }
    val thumbnailBarHeightDp = with(LocalDensity.current) { thumbnailBarHeight.intValue.toDp() }

    // Image slideshow: the effect restarts whenever the settled page or the playing flag changes,
    // so swiping cancels a pending advance. It does nothing for videos or during a scroll. For
    // example, with imageDurationSeconds 5 it waits 5000 ms, then asks nextPlaybackStep. A null
    // step stops playing, and a step with reshuffle reorders the list before scrolling.
    LaunchedEffect(pagerState.settledPage, getFlag(isPlaying)) {
        if (!getFlag(isPlaying)) return@LaunchedEffect
        if (currentItem?.type != "IMAGE" || pagerState.isScrollInProgress) return@LaunchedEffect
        delay(config.imageDurationSeconds * 1000L)
        val step = nextPlaybackStep(currentIndex.value, effectiveItems.value.size, config.loop, config.shuffle)
        if (step == null) {
            updateFlag(isPlaying, false)
        } else {
            if (step.reshuffle) {
                effectiveItems.value = effectiveItems.value.toMutableList().also { Collections.shuffle(it) }
            }
            pagerState.animateScrollToPage(step.targetIndex)
        }
    }

    // Hides the controls 3 s after they appear, but only while playing and with the speed menu
    // closed. A change to any key, such as a new page, restarts the wait.
    LaunchedEffect(getFlag(showControls), getFlag(isPlaying), getFlag(speedMenuOpen), currentIndex.value) {
        if (getFlag(showControls) && getFlag(isPlaying) && !getFlag(speedMenuOpen)) {
            delay(3000L)
            updateFlag(showControls, false)
        }
    }

    // Tapping the background toggles the controls; the video player forwards its own taps the same
    // way.
    Box(
        Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .pointerInput(Unit) { detectTapGestures(onTap = { toggleFlag(showControls) }) }
    ) {
        // getOrNull skips a page that falls outside the current list. Types other than IMAGE and
        // VIDEO render an empty page.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val item = effectiveItems.value.getOrNull(page) ?: return@HorizontalPager
            when (item.type) {
                "IMAGE" -> ShellGalleryImageViewer(item, decryptor, Modifier.fillMaxSize())
                "VIDEO" -> {
                    // One tracker per resume key, store and group. Its label falls back to the
                    // file name when the item has no name.
                    val resume = remember(item.resumeKey, resumeStore, resumeGroup) {
                        VideoResumeTracker(
                            resumeStore,
                            item.resumeKey,
                            item.name.ifBlank { item.assetPath.substringAfterLast('/') },
                            resumeGroup,
                        )
                    }
                    // Only the current page is told to play, so neighbouring video pages the pager
                    // keeps composed stay paused. Videos repeat in "SINGLE_LOOP" mode, or when
                    // autoAdvance and loop are set with a single item, because && binds before ||.
                    ShellGalleryVideoPlayer(
                        item = item,
                        resume = resume,
                        decryptor = decryptor,
                        isCurrentPage = page == currentIndex.value,
                        isPlaying = getFlag(isPlaying) && page == currentIndex.value,
                        enableAudio = config.enableAudio,
                        showControls = getFlag(showControls),
                        onPlayingChange = { updateFlag(isPlaying, it) },
                        onEnded = {
                            val step = if (config.autoAdvance) {
                                // Without autoAdvance, the end of a video is handled like the end
                                // of the list.
                                nextPlaybackStep(currentIndex.value, effectiveItems.value.size, config.loop, config.shuffle)
                            } else {
                                null
                            }
                            if (step == null) {
                                // Stopping also shows the controls, so the user sees the finished
                                // state and can replay.
                                updateFlag(isPlaying, false)
                                updateFlag(showControls, true)
                            } else {
                                // The completion callback comes from MediaPlayer and not from a
                                // coroutine, so the scroll runs in the screen scope. Any reshuffle
                                // happens before the scroll to the target.
                                scope.launch {
                                    if (step.reshuffle) {
                                        effectiveItems.value = effectiveItems.value.toMutableList().also { Collections.shuffle(it) }
                                    }
                                    pagerState.animateScrollToPage(step.targetIndex)
                                }
                            }
                        },
                        onTap = { toggleFlag(showControls) },
                        modifier = Modifier.fillMaxSize(),
                        useHostFiles = useHostFiles,
                        playbackSpeed = playbackSpeed.floatValue,
                        onSpeedChange = { playbackSpeed.floatValue = it },
                        onSpeedMenuChange = { updateFlag(speedMenuOpen, it) },
                        bottomPadding = thumbnailBarHeightDp,
                        repeatVideo = config.playMode == "SINGLE_LOOP" ||
                            config.autoAdvance && config.loop && effectiveItems.value.size == 1,
                    )
                }
            }
        }

        // The top bar follows the controls, and the config can turn it off entirely.
        AnimatedVisibility(
            visible = getFlag(showControls) && config.showTopBar,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically(),
        ) {
            Surface(Modifier.fillMaxWidth(), color = Color.Black.copy(alpha = 0.6f)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp).statusBarsPadding(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The same rule as the back handler: return to the overview if the pager was
                    // reached from it, otherwise leave the screen.
                    IconButton(onClick = {
                        if (!getFlag(enteredInPager)) updateFlag(showGrid, true) else onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                    }
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        if (currentItem != null) {
                            // A blank name shows a 1-based label, so page 0 reads "Media 1".
                            Text(
                                currentItem.name.ifBlank { "Media ${currentIndex.value + 1}" },
                                color = Color.White,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // A 1-based counter: the first of 5 items reads "1 / 5".
                        Text(
                            "${currentIndex.value + 1} / ${effectiveItems.value.size}",
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (currentItem != null) {
                        Icon(
                            if (currentItem.type == "VIDEO") Icons.Filled.Videocam else Icons.Filled.Image,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }
            }
        }

        // onSizeChanged records the bar's height for the video controls' bottom padding.
        if (config.showThumbnails) {
            AnimatedVisibility(
                visible = getFlag(showControls),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { thumbnailBarHeight.intValue = it.height },
                enter = fadeIn() + slideInVertically { it },
                exit = fadeOut() + slideOutVertically { it },
            ) {
                // Choosing a thumbnail animates the pager to that index.
                ShellThumbnailBar(effectiveItems.value, currentIndex.value, decryptor) { index ->
                    scope.launch { pagerState.animateScrollToPage(index) }
                }
            }
        }

        // The centre play button only drives the image slideshow; videos have their own play
        // control.
        if (currentItem?.type == "IMAGE") {
            AnimatedVisibility(
                visible = getFlag(showControls),
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                IconButton(
                    onClick = { toggleFlag(isPlaying) },
                    modifier = Modifier.size(64.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape),
                ) {
                    Icon(
                        if (getFlag(isPlaying)) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (getFlag(isPlaying)) Strings.pause else Strings.play,
                        Modifier.size(36.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        // The previous arrow is hidden on the first page, and the next arrow below is hidden on
        // the last page.
        AnimatedVisibility(
            visible = getFlag(showControls) && currentIndex.value > 0,
            modifier = Modifier.align(Alignment.CenterStart).padding(16.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            IconButton(
                onClick = { scope.launch { pagerState.animateScrollToPage(currentIndex.value - 1) } },
                modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = Color.White)
            }
        }

        AnimatedVisibility(
            visible = getFlag(showControls) && currentIndex.value < effectiveItems.value.size - 1,
            modifier = Modifier.align(Alignment.CenterEnd).padding(16.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            IconButton(
                onClick = { scope.launch { pagerState.animateScrollToPage(currentIndex.value + 1) } },
                modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
            }
        }
    }
}

/**
 * Overview of one session: a header with the total count, a search field, an optional row to
 * resume the last watched item, and a list or grid of the matching items. The cells report indices
 * into the filtered list, and these are mapped back to indices in the full list before onOpen.
 */
@Composable
private fun ShellGalleryOverview(
    config: GalleryConfig,
    items: List<GalleryItem>,
    backgroundColor: Color,
    decryptor: AssetDecryptor,
    resumeStore: WatchHistory,
    onBack: () -> Unit,
    onOpen: (Int, Boolean) -> Unit,
) {
    val query = rememberSaveable { rememberQueryState() }
    // Matches the name, or the file name when the name is blank, without case. A blank query
    // matches every item, since every string contains the empty string.
    val filtered = remember(items, getQuery(query)) {
        items.filter { item ->
            val label = item.name.ifBlank { item.assetPath.substringAfterLast('/') }
            label.contains(getQuery(query), ignoreCase = true)
        }
    }
    // Maps a filtered index back to the full list. If the third item is the only match, index 0
    // opens page 2. indexOf uses equality, so equal duplicates resolve to the first one.
    val onItemClick: (Int) -> Unit = { index -> onOpen(items.indexOf(filtered[index]), false) }
    val latestEntry = resumeStore.latestEntry.collectAsState()

    Column(Modifier.fillMaxSize().background(backgroundColor)) {
        Surface(Modifier.fillMaxWidth(), color = Color.Black.copy(alpha = 0.6f)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp).statusBarsPadding(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
                Spacer(Modifier.width(8.dp))
                // Shows the size of the full list, not the number of matches.
                Text(items.size.toString(), color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
        }
        Surface {
            SearchField(getQuery(query), { setQuery(query, it) })
        }
        // The resume row appears only with an empty query and when the entry matches an item here.
        // Unlike resumableVideoEntry, this match does not check the item type.
        if (getQuery(query).isBlank()) {
            val entry = latestEntry.value?.takeIf { entry -> items.any { it.resumeKey == entry.id } }
            if (entry != null) {
                Surface {
                    RecentVideoItem(entry) {
                        // Marked as opened from resume, so the pager starts playing right away.
                        onOpen(items.indexOfFirst { it.resumeKey == entry.id }, true)
                    }
                }
            }
        }
        if (filtered.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Strings.galleryNoResults, color = Color.White)
            }
        } else {
            // "LIST" and "TIMELINE" share the list view, and every other value gives the grid.
            // Columns are clamped, so 0 gives 1 and 10 gives 6.
            when (config.layout.uppercase(Locale.ROOT)) {
                "LIST", "TIMELINE" -> ShellGalleryList(filtered, decryptor, onItemClick)
                else -> ShellGalleryGrid(filtered, config.gridColumns.coerceIn(1, 6), decryptor, onItemClick)
            }
        }
    }
}

/**
 * Indices passed to onItemClick are positions in the given list, which is the filtered list when
 * called from the overview.
 */
@Composable
private fun ShellGalleryList(items: List<GalleryItem>, decryptor: AssetDecryptor, onItemClick: (Int) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keys are the items' resume keys (the id, else the asset path), so they must be unique
        // within the list, since lazy layouts reject duplicate keys.
        itemsIndexed(items, key = { _, item -> item.resumeKey }) { index, item ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onItemClick(index) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed 64 dp square for each thumbnail, followed by the single-line name.
                Box(Modifier.size(64.dp)) {
                    ShellThumbnailCell(item, decryptor)
                }
                Spacer(Modifier.width(12.dp))
                Text(item.name, color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

/**
 * Square cells in a fixed number of columns. Clicks report the cell's index in the given list.
 */
@Composable
private fun ShellGalleryGrid(items: List<GalleryItem>, columns: Int, decryptor: AssetDecryptor, onItemClick: (Int) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        itemsIndexed(items, key = { _, item -> item.resumeKey }) { index, item ->
            Box(Modifier.aspectRatio(1f).clickable { onItemClick(index) }) {
                ShellThumbnailCell(item, decryptor)
            }
        }
    }
}

@Composable
private fun ShellThumbnailBar(
    items: List<GalleryItem>,
    currentIndex: Int,
    decryptor: AssetDecryptor,
    onSelect: (Int) -> Unit,
) {
    // The bar keeps its own scroll state. The effect below moves it whenever the pager's page
    // changes.
    val listState = rememberLazyListState()
    LaunchedEffect(currentIndex) {
        if (currentIndex >= 0 && currentIndex < items.size) {
            // The negative offset leaves the current thumbnail 100 px in from the start edge
            // instead of flush against it.
            listState.animateScrollToItem(currentIndex, -100)
        }
    }
    Surface(Modifier.fillMaxWidth(), color = Color.Black.copy(alpha = 0.6f)) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.displayCutout)),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The current page's thumbnail gets a 2 dp white border; every other thumbnail gets
            // none.
            itemsIndexed(items, key = { _, item -> item.resumeKey }) { index, item ->
                Box(
                    Modifier
                        .size(56.dp)
                        .border(if (index == currentIndex) 2.dp else 0.dp, Color.White)
                        .clickable { onSelect(index) }
                ) {
                    ShellThumbnailCell(item, decryptor)
                }
            }
        }
    }
}

/**
 * Shows a cropped thumbnail, or a dark placeholder with a type icon while loading or when nothing
 * loads. The source is the item's thumbnailPath, or the image itself for images. Videos without a
 * thumbnail keep the placeholder. Decoding runs on the IO dispatcher, and failures are logged.
 */
@Composable
private fun ShellThumbnailCell(item: GalleryItem, decryptor: AssetDecryptor, contentDescription: String = item.name) {
    val context = LocalContext.current
    val thumbAssetPath = item.thumbnailPath ?: if (item.type == "IMAGE") item.assetPath else null
    // Keyed by path, so a cell reused for another item starts empty instead of showing the
    // previous bitmap.
    val bitmap = remember(thumbAssetPath) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(thumbAssetPath) {
        // Clearing first shows the placeholder while the new path loads.
        bitmap.value = null
        val path = thumbAssetPath ?: return@LaunchedEffect
        var loaded: Bitmap? = null
        try {
            loaded = withContext(Dispatchers.IO) { BitmapDecoder.decode(loadAssetBytes(context, decryptor, path)) }
        } catch (e: Exception) {
            AppLogger.e("ShellGallery", "Failed to load thumbnail: $thumbAssetPath", e)
        }
        // Written after the try, so a failed or null decode leaves null and the placeholder stays.
        bitmap.value = loaded
    }
    val current = getBitmap(bitmap)
    if (current != null) {
        Image(current.asImageBitmap(), contentDescription, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        Box(Modifier.fillMaxSize().background(Color.DarkGray), contentAlignment = Alignment.Center) {
            Icon(
                if (item.type == "VIDEO") Icons.Filled.Videocam else Icons.Filled.Image,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * Loads a full image on the IO dispatcher, shows a spinner meanwhile, and then shows it fitted and
 * zoomable. A double tap resets the zoom. A failed load is logged and leaves the box empty once
 * loading ends.
 */
@Composable
fun ShellGalleryImageViewer(item: GalleryItem, decryptor: AssetDecryptor, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    LaunchedEffect(item.assetPath) {
        // The spinner covers the old bitmap while a new path loads.
        updateFlag(isLoading, true)
        try {
            bitmap.value = withContext(Dispatchers.IO) { BitmapDecoder.decode(loadAssetBytes(context, decryptor, item.assetPath)) }
        } catch (e: Exception) {
            AppLogger.e("ShellGallery", "Failed to load image: ${item.assetPath}", e)
        }
        updateFlag(isLoading, false)
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (getFlag(isLoading)) {
            CircularProgressIndicator(color = Color.White)
        } else {
            val current = getBitmap(bitmap)
            if (current != null) {
                // Supplies the available size, which the zoom state needs to compute its bounds.
                BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A fresh zoom state per image path, so zoom does not carry over to another
                    // image.
                    val zoomState = remember(item.assetPath) { ZoomState() }
                    val layoutSize = with(LocalDensity.current) { Size(maxWidth.toPx(), maxHeight.toPx()) }
                    // Gives the zoom state the layout and bitmap sizes, and again whenever either
                    // changes, such as on rotation.
                    LaunchedEffect(layoutSize, current.width, current.height) {
                        zoomState.setLayoutSize(layoutSize)
                        zoomState.setContentSize(Size(current.width.toFloat(), current.height.toFloat()))
                    }
                    Image(
                        current.asImageBitmap(),
                        item.name,
                        Modifier
                            .fillMaxSize()
                            .pointerInput(item.assetPath) {
                                // detectTapGestures takes a plain callback, and the coroutineScope
                                // gives it a scope in which to launch the suspending reset.
                                coroutineScope {
                                    detectTapGestures(onDoubleTap = { launch { zoomState.reset() } })
                                }
                            }
                            .zoomable(zoomState),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

/**
 * Plays one video item with MediaPlayer. A DisposableEffect keyed by the asset creates the player
 * and sets its data source on the IO dispatcher from a host path, a decrypted temp file or a raw
 * asset descriptor. It then registers listeners and calls prepareAsync on the main thread.
 * Playback, looping, volume and polling effects wait for the prepared flag. The surface may appear
 * before or after preparation, and both orders attach it. Disposal saves progress, releases the
 * player and deletes any temp file.
 */
@Composable
private fun ShellGalleryVideoPlayer(
    item: GalleryItem,
    resume: VideoResumeTracker,
    decryptor: AssetDecryptor,
    isCurrentPage: Boolean,
    isPlaying: Boolean,
    enableAudio: Boolean,
    showControls: Boolean,
    onPlayingChange: (Boolean) -> Unit,
    onEnded: () -> Unit,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    useHostFiles: Boolean = false,
    playbackSpeed: Float = 1f,
    onSpeedChange: (Float) -> Unit = { noopFloat(it) },
    onSpeedMenuChange: (Boolean) -> Unit = {},
    bottomPadding: Dp = 0.dp,
    repeatVideo: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Listeners are registered once per player. These updated states let them see the latest end
    // callback and page flag.
    val currentOnEnded = rememberUpdatedState(onEnded)
    val currentIsCurrentPage = rememberUpdatedState(isCurrentPage)
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val surfaceHolder = remember { mutableStateOf<SurfaceHolder?>(null) }
    val isPrepared = remember { mutableStateOf(false) }
    // Decrypted copy of an encrypted asset. It is deleted on dispose.
    val tempFile = remember { mutableStateOf<File?>(null) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val videoWidth = remember { mutableIntStateOf(0) }
    val videoHeight = remember { mutableIntStateOf(0) }
    // Keyed by path, so a new asset clears an earlier error.
    val hasError = remember(item.assetPath) { mutableStateOf(false) }
    // Host files are always played as they are. Only bundled assets are checked for encryption.
    val isEncrypted = remember(item.assetPath, useHostFiles) {
        !useHostFiles && decryptor.isEncrypted(item.assetPath)
    }

    DisposableEffect(item.assetPath, useHostFiles, isEncrypted) {
        val mediaPlayer = MediaPlayer()
        // Shared between the IO job and onDispose on the main thread. The atomic flag makes the
        // release visible to both threads.
        val released = AtomicBoolean(false)
        val job = scope.launch(Dispatchers.IO) {
            try {
                val path = item.assetPath
                // Host media and absolute paths go straight to the player as file paths.
                if (useHostFiles || isFilePath(path)) {
                    mediaPlayer.setDataSource(path)
                } else if (isEncrypted) {
                    // Encrypted media is decrypted in full into a temp file in the cache
                    // directory, and the player reads that file by path.
                    val file = File.createTempFile("gallery_", ".media", context.cacheDir)
                    file.writeBytes(decryptor.decryptAsset(path))
                    tempFile.value = file
                    // Disposed while the file was written: onDispose found no file to delete.
                    if (released.get()) file.delete()
                    mediaPlayer.setDataSource(file.absolutePath)
                } else {
                    // openFd works only for assets stored uncompressed. For any other asset it
                    // throws, and the catch below shows the error text.
                    context.assets.openFd(path).use {
                        mediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                }
                // Listeners and prepareAsync run on the main thread. A player released during
                // loading is left untouched.
                withContext(Dispatchers.Main) {
                    if (released.get()) return@withContext
                    // Records the duration and size, attaches a surface that already exists, and
                    // only then sets the prepared flag that starts the playback effects.
                    mediaPlayer.setOnPreparedListener { mp ->
                        duration.longValue = mp.duration.toLong()
                        videoWidth.intValue = mp.videoWidth
                        videoHeight.intValue = mp.videoHeight
                        surfaceHolder.value?.let { mp.setDisplay(it) }
                        updateFlag(isPrepared, true)
                    }
                    mediaPlayer.setOnVideoSizeChangedListener { _, width, height ->
                        videoWidth.intValue = width
                        videoHeight.intValue = height
                    }
                    // Only the visible page may advance the pager when its video ends.
                    mediaPlayer.setOnCompletionListener {
                        if (currentIsCurrentPage.value) currentOnEnded.value()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener and advance the pager.
                    mediaPlayer.setOnErrorListener { _, _, _ ->
                        updateFlag(hasError, true)
                        true
                    }
                    mediaPlayer.prepareAsync()
                }
            } catch (e: Exception) {
                // Failures after disposal are ignored, so a released player shows no error.
                if (!released.get()) updateFlag(hasError, true)
            }
        }
        // Published before preparation. Every effect that uses it also checks the prepared flag.
        player.value = mediaPlayer
        // The release flag is set first so the loader stops touching the player. Progress is saved
        // before release, while the player can still report its position. The shared state is
        // reset so the next asset waits for its own prepare.
        onDispose {
            released.set(true)
            job.cancel()
            try {
                // The position read may throw in some player states; such a failure must not stop
                // the release.
                resume.onProgress(mediaPlayer)
            } catch (e: Exception) {
            }
            mediaPlayer.release()
            updateFlag(isPrepared, false)
            player.value = null
            videoWidth.intValue = 0
            videoHeight.intValue = 0
            tempFile.value?.delete()
            tempFile.value = null
        }
    }

    // Receives the current player and prepared flag, so the resume logic runs only once the player
    // is ready.
    VideoResumeEffect(resume, player.value, getFlag(isPrepared))

    // Starts or pauses the player to match isPlaying on the current page, telling the resume
    // tracker first. The speed is applied again after each start and whenever the speed changes.
    LaunchedEffect(isPlaying, getFlag(isPrepared), isCurrentPage, playbackSpeed) {
        val mediaPlayer = player.value ?: return@LaunchedEffect
        if (getFlag(isPrepared)) {
            resume.onPlaybackState(mediaPlayer, isCurrentPage, isPlaying)
            if (isPlaying && isCurrentPage) {
                if (!mediaPlayer.isPlaying) mediaPlayer.start()
                applyPlaybackSpeed(mediaPlayer, playbackSpeed)
            } else if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
        }
    }

    // Looping is applied once prepared and again whenever repeatVideo changes.
    LaunchedEffect(getFlag(isPrepared), repeatVideo) {
        if (getFlag(isPrepared)) {
            player.value?.isLooping = repeatVideo
        }
    }

    // Audio is muted by setting both channel volumes to 0, not by stopping the track.
    LaunchedEffect(enableAudio, getFlag(isPrepared)) {
        val mediaPlayer = player.value ?: return@LaunchedEffect
        if (getFlag(isPrepared)) {
            val volume = if (enableAudio) 1f else 0f
            mediaPlayer.setVolume(volume, volume)
        }
    }

    // Polls every 100 ms while playing, to move the slider and report progress. The loop ends when
    // preparation is lost, and the effect restarts when isPlaying changes. Read errors skip one
    // update.
    LaunchedEffect(isPlaying, getFlag(isPrepared)) {
        while (isPlaying && getFlag(isPrepared)) {
            val mediaPlayer = player.value
            if (mediaPlayer != null) {
                try {
                    currentPosition.longValue = mediaPlayer.currentPosition.toLong()
                    resume.onProgress(mediaPlayer)
                } catch (e: Exception) {
                }
            }
            delay(100L)
        }
    }

    // Taps on the video go up through onTap, which toggles the pager's controls.
    Box(modifier.pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) }) {
        // The surface-created callback stores the holder and attaches it to any player; the
        // destroyed callback clears the stored holder.
        VideoSurface(
            videoWidth.intValue,
            videoHeight.intValue,
            false,
            Modifier.fillMaxSize(),
            { holder: SurfaceHolder -> setPlayerDisplay(holder, surfaceHolder, player) },
            null,
            { _: SurfaceHolder -> surfaceHolder.value = null },
        )

        // Shown over the video when loading, opening or playback failed.
        if (getFlag(hasError)) {
            Text(
                Strings.videoLoadFailed,
                Modifier.align(Alignment.Center).padding(24.dp),
                color = Color.White,
            )
        }

        // Lifted by the thumbnail bar's height. That padding is also marked as consumed, so the
        // insets padding inside does not add the same space again.
        AnimatedVisibility(
            visible = showControls,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottomPadding)
                .consumeWindowInsets(PaddingValues(bottom = bottomPadding)),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Surface(Modifier.fillMaxWidth(), color = Color.Black.copy(alpha = 0.7f)) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.displayCutout))
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Times come from formatTime in milliseconds: elapsed on the left, total
                        // on the right.
                        Text(
                            formatTime(currentPosition.longValue.toInt()),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // The position as a fraction: 30000 of 120000 gives 0.25. A duration of 0
                        // shows 0 and avoids a division by zero. Dragging seeks on every change,
                        // but only once prepared.
                        Slider(
                            value = if (duration.longValue > 0L) {
                                currentPosition.longValue.toFloat() / duration.longValue
                            } else {
                                0f
                            },
                            onValueChange = { fraction -> if (getFlag(isPrepared)) tapSeekTo(player, duration, currentPosition, fraction) },
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                            colors = SliderDefaults.colors(
                                thumbColor = Color.White,
                                activeTrackColor = Color.White,
                                activeTickColor = Color.Transparent,
                                inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                                inactiveTickColor = Color.Transparent,
                                disabledThumbColor = Color.Transparent,
                                disabledActiveTrackColor = Color.Transparent,
                                disabledActiveTickColor = Color.Transparent,
                                disabledInactiveTrackColor = Color.Transparent,
                                disabledInactiveTickColor = Color.Transparent,
                            ),
                        )
                        Text(
                            formatTime(duration.longValue.toInt()),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The seek buttons act only once the player is prepared.
                        IconButton(onClick = { seekBackward(player, isPrepared) }) {
                            Icon(Icons.Default.Replay10, contentDescription = null, tint = Color.White)
                        }
                        // The parent owns isPlaying, so the button only asks it for the opposite
                        // value.
                        IconButton(
                            onClick = { invokeNegated(onPlayingChange, isPlaying) },
                            modifier = Modifier.size(56.dp),
                        ) {
                            Icon(
                                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                if (isPlaying) Strings.pause else Strings.play,
                                Modifier.size(36.dp),
                                tint = Color.White,
                            )
                        }
                        IconButton(onClick = { seekForward(player, isPrepared) }) {
                            Icon(Icons.Default.Forward10, contentDescription = null, tint = Color.White)
                        }
                        // Opening the speed menu is reported up, which pauses the auto-hide of the
                        // controls.
                        PlaybackSpeedSelector(playbackSpeed, onSpeedChange, onSpeedMenuChange)
                    }
                }
            }
        }
    }
}
