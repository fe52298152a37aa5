/*
 * Compose screens for choosing and opening videos. ShellGalleryCategoryBrowser lists a
 * continue-watching entry, an all-videos row and the categories, then hands the chosen folder or
 * video id to its content lambda until back is pressed. DeviceFolderScreen lets the user pick a
 * document tree, saves its URI in shared preferences under key, and browses it as a stack of
 * folders. A LaunchedEffect keyed by tree, current folder and requestVersion reloads the listing,
 * so bumping requestVersion forces a reload. Choosing a file swaps the listing for the player
 * lambda until back clears playingId.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// GalleryLibrary — device videos + device folders cards.

@Composable
fun ShellGalleryCategoryBrowser(
    categories: List<GalleryCategory>,
    onBack: () -> Unit,
    lastPlayed: () -> WatchEntry? = { null },
    content: @Composable (folderId: String?, videoId: String?, onBack: () -> Unit) -> Unit,
) {
    // Without categories the content is shown directly.
    if (categories.isEmpty()) {
        // With no categories the caller's own onBack is passed through, so back leaves the browser
        // instead of returning to a category list.
        content(null, null, onBack)
        return
    }

    // Selection and visibility use rememberSaveable, so an open folder or video stays open across
    // configuration changes.
    var selectedFolderId by rememberSaveable { mutableStateOf<String?>(null) }
    var contentVisible by rememberSaveable { mutableStateOf(false) }
    var selectedVideoId by rememberSaveable { mutableStateOf<String?>(null) }

    // Closing only hides the content and keeps the old ids, which is harmless because every open
    // action below sets both ids.
    val closeContent = { contentVisible = false }
    // Active only while content is shown, so back returns to the list; on the list itself, back
    // goes to outer handlers and the top-bar arrow calls onBack.
    BackHandler(enabled = contentVisible, onBack = closeContent)

    if (contentVisible) {
        // Recreate the content whenever another folder or video is opened.
        key(selectedFolderId, selectedVideoId) {
            content(selectedFolderId, selectedVideoId, closeContent)
        }
    } else {
        Scaffold(
            topBar = { LibraryTopBar(Strings.libraryTitle, onBack) },
        ) { padding ->
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // lastPlayed is read while building the list and is not observable state, so a
                // newer entry appears only after something else recomposes this screen.
                val recent = lastPlayed()
                if (recent != null) {
                    item {
                        RecentVideoItem(recent) {
                            // A recent video opens with a null folder, so content gets only the
                            // video id and no category.
                            selectedFolderId = null
                            selectedVideoId = recent.id
                            contentVisible = true
                        }
                    }
                }
                item {
                    FolderToggleRow(Strings.allVideos, true) {
                        selectedFolderId = null
                        selectedVideoId = null
                        contentVisible = true
                    }
                }
                // The list is re-sorted case-insensitively by name on each composition, and ids
                // are used as lazy keys, so two categories with the same id make LazyColumn throw.
                items(
                    categories.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }),
                    key = { it.id },
                ) { category ->
                    FolderToggleRow(category.name, false) {
                        selectedFolderId = category.id
                        selectedVideoId = null
                        contentVisible = true
                    }
                }
            }
        }
    }
}

@Composable
fun RecentVideoItem(video: WatchEntry, onClick: () -> Unit) {
    // The trailing text shows the saved position through formatTime, and the whole row is the
    // click target.
    ListItem(
        headlineContent = { Text(video.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        overlineContent = { Text(Strings.continueWatching) },
        leadingContent = { Icon(Icons.Filled.History, contentDescription = null) },
        trailingContent = { Text(formatTime(video.position)) },
    )
}

/**
 * key selects both the preference entry holding the tree URI and the watch-history namespace, so
 * separate keys keep separate folders and histories.
 */
@Composable
fun DeviceFolderScreen(
    key: String,
    back: () -> Unit,
    player: @Composable (
        videos: List<GalleryItem>,
        startIndex: Int,
        history: WatchHistory,
        folderIds: List<String>,
        onBack: () -> Unit,
    ) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val resolver = context.contentResolver
    val preferences = remember(context) {
        context.getSharedPreferences("gallery_device_folders", Context.MODE_PRIVATE)
    }

    // The saved tree is restored on first composition; remember(key) rereads it if key changes.
    var tree by remember(key) { mutableStateOf(preferences.getString(key, null)?.let(Uri::parse)) }
    // Stack of opened folders below the tree root.
    var folderPath by remember(key) { mutableStateOf(emptyList<GalleryDeviceDocument>()) }
    // This counter carries no data and only exists to restart the loading effect.
    var requestVersion by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<FolderLoadState>(FolderLoadState.Loading) }
    var playingId by remember { mutableStateOf<String?>(null) }
    var accessError by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Keyed by tree and current folder id, so the query resets to empty whenever another folder is
    // opened.
    var query by rememberSaveable(tree, folderPath.lastOrNull()?.id) { mutableStateOf("") }
    var pendingVideoId by remember { mutableStateOf<String?>(null) }
    var missingRecent by remember { mutableStateOf(false) }
    // The history name joins key, "/device/" and the tree's string form, so picking another tree
    // gives it a separate history.
    val watchHistory = remember(tree, key) { WatchHistory(context, "$key/device/$tree") }
    val folder = folderPath.lastOrNull()

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            try {
                // A persistable grant keeps read access after restarts; if it throws
                // SecurityException nothing is saved and the previous tree stays in use.
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                preferences.edit().putString(key, uri.toString()).apply()
                tree = uri
                // A new tree starts at its root with any pending or missing recent-video state
                // cleared.
                folderPath = emptyList()
                pendingVideoId = null
                missingRecent = false
                state = FolderLoadState.Loading
                // Picking the same tree again leaves tree unchanged, so the bump is what makes the
                // listing reload.
                requestVersion++
                accessError = false
            } catch (e: SecurityException) {
                AppLogger.w("Gallery", "Unable to persist video folder access", e)
                accessError = true
            }
        }
    }

    // A change of any key cancels the running load and starts a new one.
    LaunchedEffect(tree, folder?.id, requestVersion) {
        // Without a tree nothing is read; the UI shows the folder chooser because root is null.
        val root = tree ?: return@LaunchedEffect
        // Loading is set first so entries of the previous folder are never shown under the new
        // one.
        state = FolderLoadState.Loading
        state = try {
            val entries = if (folder == null) {
                readGalleryDeviceDirectory(resolver, root)
            } else {
                readGalleryDeviceDirectory(resolver, root, folder.id)
            }
            // A video requested from the history starts once its folder is listed.
            val pending = pendingVideoId
            if (pending != null) {
                pendingVideoId = null
                // The pending video plays only if it is listed here as a file; otherwise the
                // missing-recent message is shown.
                if (entries.any { it.id == pending && !it.isDirectory }) {
                    playingId = pending
                } else {
                    missingRecent = true
                }
            }
            FolderLoadState.Loaded(entries)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded load ends quietly instead of being turned
            // into Error.
            throw e
        } catch (e: Exception) {
            AppLogger.w("Gallery", "Unable to list video folder", e)
            FolderLoadState.Error
        }
    }

    // Back closes the player first, then pops one folder, and leaves the screen only at the tree
    // root.
    val handleBack: () -> Unit = {
        if (playingId != null) {
            playingId = null
        } else if (folderPath.isNotEmpty()) {
            // Loading is set before popping so the child's entries are not briefly shown under the
            // parent's title.
            state = FolderLoadState.Loading
            folderPath = folderPath.dropLast(1)
        } else {
            back()
        }
    }
    // Disabled at the root with nothing playing, so system back reaches outer handlers while the
    // top-bar arrow still calls back().
    BackHandler(enabled = playingId != null || folderPath.isNotEmpty(), onBack = handleBack)

    val root = tree
    // Entries are empty unless the state is Loaded, so Loading and Error both give an empty list.
    val entries = (state as? FolderLoadState.Loaded)?.entries ?: emptyList()
    val playing = playingId
    if (root != null && playing != null) {
        // Videos are built on the IO dispatcher and stay null until done; a change of root or
        // entries rebuilds them.
        val videos = produceState<List<GalleryItem>?>(null, root, entries) {
            value = withContext(Dispatchers.IO) { DeviceVideoLoader(entries, root).loadVideos() }
        }.value
        val startIndex = remember(videos, playing) {
            // The result is -1 while videos are null or when the playing id is not among them.
            videos?.indexOfFirst { it.id == playing } ?: -1
        }
        if (videos != null && startIndex >= 0) {
            // The player gets the ids of the opened folders from the root down, plus handleBack so
            // its back pops playback.
            player(videos, startIndex, watchHistory, folderPath.map { it.id }, handleBack)
        } else if (videos != null) {
            // The requested video is not in this folder any more.
            LaunchedEffect(playing) { playingId = null }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
        // While a video is selected the player or a spinner replaces the whole listing.
        return
    }

    // The current tree is passed as the picker's initial location; it is null before any tree is
    // chosen.
    val pickFolder = { launcher.launch(root) }
    // Filtering runs again only when the query or the entries change.
    val filtered = remember(query, entries) { entries.filter { matchesQuery(it.name, query) } }

    Scaffold(
        topBar = {
            LibraryTopBar(folder?.name ?: Strings.deviceFolderTitle, handleBack) {
                if (root != null) {
                    // Refresh clears an access error and bumps requestVersion to reread the
                    // current folder; both buttons are disabled while a recent-video search runs.
                    IconButton(
                        onClick = {
                            accessError = false
                            requestVersion++
                        },
                        enabled = !busy,
                    ) {
                        Icon(Icons.Filled.Refresh, contentDescription = null)
                    }
                    IconButton(onClick = pickFolder, enabled = !busy) {
                        Icon(Icons.Filled.FolderOpen, contentDescription = null)
                    }
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // The folder chooser shows with no tree, after a failed grant or after a failed listing;
        // the error text is shown only in the last two cases.
        if (root == null || accessError || state == FolderLoadState.Error) {
            Column(
                modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (accessError || state == FolderLoadState.Error) {
                    Text(Strings.folderAccessError)
                }
                Button(onClick = pickFolder) { Text(Strings.chooseFolder) }
            }
        } else if (state == FolderLoadState.Loading || busy) {
            // busy also shows the spinner, which hides the list while a recent video's folder is
            // searched.
            Box(modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(modifier) {
                SearchField(query, { query = it })
                // The continue-watching row shows only at the tree root with an empty query.
                if (folderPath.isEmpty() && query.isBlank()) {
                    val recent = watchHistory.latestEntry.collectAsState().value
                    if (recent != null) {
                        RecentVideoItem(recent) {
                            // busy shows the spinner and disables the refresh and pick buttons
                            // during the search below.
                            busy = true
                            missingRecent = false
                            scope.launch {
                                try {
                                    // pendingVideoId is set before the path changes, so the reload
                                    // sees it. When the video sits at the root the path stays
                                    // empty and folder id does not change, so the requestVersion
                                    // bump is what reruns the effect.
                                    val recentPath = findVideoPath(resolver, root, entries, recent)
                                    if (recentPath != null) {
                                        pendingVideoId = recent.id
                                        folderPath = recentPath
                                        requestVersion++
                                    } else {
                                        missingRecent = true
                                    }
                                } finally {
                                    // finally clears busy on success, failure or cancellation of
                                    // the search.
                                    busy = false
                                }
                            }
                        }
                    }
                }
                if (missingRecent) {
                    Text(Strings.recentVideoMissing, Modifier.padding(16.dp))
                }
                if (filtered.isEmpty()) {
                    // weight(1f) lets the empty message fill the height left below the search
                    // field and notices.
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        Text(if (query.isBlank()) Strings.emptyFolder else Strings.noMatchingVideos)
                    }
                } else {
                    LazyColumn(Modifier.weight(1f)) {
                        // Entry ids are the lazy keys, so a listing with duplicate ids makes
                        // LazyColumn throw.
                        items(filtered, key = { it.id }) { entry ->
                            FolderToggleRow(entry.name, entry.isDirectory) {
                                if (entry.isDirectory) {
                                    missingRecent = false
                                    // Loading is set before pushing the folder, so the parent's
                                    // entries are not shown under the child's title.
                                    state = FolderLoadState.Loading
                                    folderPath = folderPath + entry
                                } else {
                                    // Setting playingId makes the next composition take the player
                                    // branch above.
                                    playingId = entry.id
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LibraryTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Title text is cut to one line, and the back arrow has no content description.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        actions = actions,
    )
}

@Composable
internal fun FolderToggleRow(label: String, filled: Boolean, onClick: () -> Unit) {
    // A filled icon is passed for the all-videos row and for directories; categories and files get
    // the outlined one.
    ListItem(
        headlineContent = { Text(label, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = {
            Icon(if (filled) Icons.Filled.Folder else Icons.Outlined.Folder, contentDescription = null)
        },
    )
}

@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The field fills the width and stays on one line; each edit goes straight to onQueryChange.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        label = { Text(Strings.search) },
        singleLine = true,
    )
}
