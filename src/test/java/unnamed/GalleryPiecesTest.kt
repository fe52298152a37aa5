/*
 * Tests gallery UI pieces in isolation: click actions that change MutableState values,
 * index-to-key lookups for lazy lists, item-content lambdas placed in a real LazyColumn,
 * MediaPlayer listener and prepare jobs run against ShadowMediaPlayer, and pager scroll jobs.
 * Scenes run on Dispatchers.Main, so tests move time forward with idle(), which runs Robolectric's
 * main looper, and render frames at increasing nanosecond timestamps. Every scene is closed in a
 * finally block.
 */
package unnamed

import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GalleryPiecesTest {
    /**
     * The boolean decides which branch EntryClickAction takes: f1 (true) is pushed onto the folder
     * stack, v1 (false) is played.
     */
    private val folder = GalleryDeviceDocument("f1", "Trips", true, 0L)
    private val video = GalleryDeviceDocument("v1", "clip.mp4", false, 0L)
    /**
     * Returns a document's id, so every lookup built on it yields "f1" or "v1".
     */
    private val byId = object : ItemKeyFunction {
        override fun invoke(p1: Any?): Any? = (p1 as GalleryDeviceDocument).id
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, including shadow
     * player callbacks and Compose work.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun clickActionsChangeTheScreenStateAsTheirCommentsSay() {
        val older = GalleryDeviceDocument("f0", "Older", true, 0L)
        val missing = mutableStateOf(true)
        val state = mutableStateOf<FolderLoadState>(FolderLoadState.Error)
        val folders = mutableStateOf(listOf(older))
        val playing = mutableStateOf<String?>(null)
        // Clicking a folder puts it at the front of the folder stack ([folder, older]), sets the
        // load state to Loading, clears missing and leaves playing alone.
        EntryClickAction(folder, missing, state, folders, playing)()
        assertEquals(listOf(folder, older), folders.value)
        assertEquals(FolderLoadState.Loading, state.value)
        assertFalse(missing.value)
        assertNull(playing.value)

        missing.value = true
        // Clicking a video sets playing to its id and clears missing, while the folder stack keeps
        // its two entries.
        EntryClickAction(video, missing, state, folders, playing)()
        assertEquals("v1", playing.value)
        assertFalse(missing.value)
        assertEquals(2, folders.value.size)

        val selected = mutableStateOf<String?>(null)
        val startId = mutableStateOf<String?>("v9")
        val show = mutableStateOf(false)
        // Selecting a category stores its id, clears the start id and sets show to true.
        CategorySelectAction(GalleryCategory("c1", "Clips"), selected, startId, show)()
        assertEquals("c1", selected.value)
        assertNull(startId.value)
        assertTrue(show.value)
    }

    @Test
    fun indexedLookupsMapAnIndexThroughTheKeyFunction() {
        val items = listOf(folder, video)
        // All four lookup kinds map an index to the key of items[index]. The 1.7 case lands on
        // index 1 (v1), not 2, so a fractional index is cut down, not rounded up.
        for (lookup in listOf(IndexedKeyLookup(byId, items), IndexedKeyLookupCopy(byId, items),
            IndexedContentTypeLookup(byId, items), IndexedContentTypeLookupCopy(byId, items))) {
            assertEquals("f1", lookup(0))
            assertEquals("v1", lookup(1.7))
        }
        // With NullContentKeyFunction the lookup yields null.
        assertNull(IndexedContentTypeLookup(NullContentKeyFunction, items)(0))
        assertNull(NullVoidKeyFunction(video))
        assertNull(NoOpAction())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun itemContentsDrawTheirRowsInALazyColumnAndATapRunsTheRowsAction() {
        val entries = listOf(folder, video)
        val categories = listOf(GalleryCategory("c1", "Clips"))
        val folders = mutableStateOf(emptyList<GalleryDeviceDocument>())
        val missing = mutableStateOf(false)
        val state = mutableStateOf<FolderLoadState>(FolderLoadState.Error)
        val playing = mutableStateOf<String?>(null)
        val selected = mutableStateOf<String?>(null)
        val startId = mutableStateOf<String?>(null)
        val show = mutableStateOf(false)
        val rows = FolderItemContent(entries, folders, missing, state, playing)
        val categoryRows = CategoryItemContent(categories, selected, startId, show)
        val scene = ImageComposeScene(720, 1280, Density(2f), coroutineContext = Dispatchers.Main) {
            LazyColumn {
                // The lookups and row lambdas are cast to the function types LazyListScope.items
                // expects; the unchecked casts are suppressed on the method.
                items(entries.size, key = IndexedKeyLookup(byId, entries) as (Int) -> Any,
                    contentType = IndexedContentTypeLookup(NullContentKeyFunction, entries) as (Int) -> Any?,
                    itemContent = rows as @Composable LazyItemScope.(Int) -> Unit)
                items(categories.size, itemContent = categoryRows as @Composable LazyItemScope.(Int) -> Unit)
            }
        }
        try {
            scene.render(0)
            // Rows appear in insertion order: the two folder-content rows, then the category row.
            assertEquals(listOf("Trips", "clip.mp4", "Clips"), scene.texts())
            scene.clickText("clip.mp4", 100)
            assertEquals("v1", playing.value)
            scene.clickText("Trips", 400)
            // Tapping the Trips row pushes the folder onto the empty stack and starts loading,
            // exactly as a direct EntryClickAction call does.
            assertEquals(listOf(folder), folders.value)
            assertEquals(FolderLoadState.Loading, state.value)
            scene.clickText("Clips", 700)
            assertEquals("c1", selected.value)
            assertTrue(show.value)
        } finally {
            scene.close()
        }
    }

    @Test
    fun listenerSetupWiresThePlayerAndAPrepareJobPreparesIt() = runBlocking {
        // The temp file exists only to give the shadow a data source path; the registered
        // MediaInfo gives it a 4000 ms duration.
        val file = File.createTempFile("clip", ".mp4").apply { deleteOnExit() }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(4000, 50))
        val player = MediaPlayer()
        val duration = mutableIntStateOf(0)
        val width = mutableIntStateOf(0)
        val height = mutableIntStateOf(0)
        val position = mutableIntStateOf(-1)
        val prepared = mutableStateOf(false)
        val active = mutableStateOf(false)
        var completed = 0
        val onCompleted = mutableStateOf({ completed++; Unit })
        val failed = mutableStateOf(false)
        val history = WatchHistory(RuntimeEnvironment.getApplication(), "t")
        val resume = VideoResumeTracker(history, "v1", "clip", emptyList())
        // Installs the player's listeners, which write into the state holders passed here. The
        // null state holder is not asserted on.
        VideoListenerSetupJob(player, resume, duration, width, height, mutableStateOf(null), position,
            prepared, active, onCompleted, failed)
        // Preparation completes asynchronously, so prepared stays false until the looper runs.
        PrepareLocalFileJob(player, file)
        assertFalse(prepared.value)
        // Idling lets the shadow finish preparing. The listener then stores the 4000 ms duration,
        // resets position from -1 to 0 and sets prepared.
        idle(100)
        assertEquals(4000, duration.value)
        assertEquals(0, position.value)
        assertTrue(prepared.value)

        // The size-changed listener is read from MediaPlayer's private field by reflection and
        // called directly, because this test triggers that callback itself.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(player, "mOnVideoSizeChangedListener")
            .onVideoSizeChanged(player, 640, 360)
        assertEquals(640 to 360, width.value to height.value)

        // While active is false, completion does not call onCompleted.
        shadowOf(player).invokeCompletionListener()
        assertEquals(0, completed)
        player.seekTo(3000)
        idle(100)
        resume.onProgress(player)
        // After seeking to 3000 ms of 4000, onProgress saves no position, so the saved value reads
        // 0.
        assertEquals(0, history.getSavedPosition("v1"))
        active.value = true
        // Once active is true, completion calls onCompleted exactly once.
        shadowOf(player).invokeCompletionListener()
        assertEquals(1, completed)

        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(failed.value)
        failed.value = false
        // MarkPlaybackFailedJob sets failed on its own, with no player error involved.
        MarkPlaybackFailedJob(failed)
        assertTrue(failed.value)
        player.release()
    }

    @Test
    fun scrollJobsMoveThePagerAndShowGridClampsAndHidesTheGrid() {
        // A pager of 5 pages (0 to 4), starting at page 0.
        val pager = PagerState(0) { 5 }
        lateinit var scope: CoroutineScope
        val scene = ImageComposeScene(720, 1280, Density(2f), coroutineContext = Dispatchers.Main) {
            scope = rememberCoroutineScope()
            HorizontalPager(pager) { Text("Page $it") }
        }
        var t = 0L
        // Launches job in the composition's scope, then alternately idles 16 ms and renders a
        // frame 16,000,000 ns later, for up to 200 rounds. The final check makes a job that never
        // finishes fail the test.
        fun run(job: suspend () -> Unit) {
            val running = scope.launch { job() }
            repeat(200) { if (running.isActive) { idle(16); t += 16_000_000L; scene.render(t) } }
            assertFalse(running.isActive)
        }
        try {
            scene.render(0)
            run { ScrollToPageJob(pager, 2) }
            assertEquals(2, pager.currentPage)
            // The jobs step from the page held in the int state: next from 2 goes to 3, and
            // previous from 3 goes back to 2.
            run { ScrollToNextJob(pager, mutableIntStateOf(2)) }
            assertEquals(3, pager.currentPage)
            run { ScrollToPreviousJob(pager, mutableIntStateOf(3)) }
            assertEquals(2, pager.currentPage)
            val showGrid = mutableStateOf(true)
            // Index 7 is beyond the 5 items, so the pager stops at the last page, 4, and the grid
            // is hidden.
            run { ShowGridScrollJob(pager, 7, showGrid, mutableStateOf(List(5) { it })) }
            assertFalse(showGrid.value)
            assertEquals(4, pager.currentPage)
        } finally {
            scene.close()
        }
    }
}
