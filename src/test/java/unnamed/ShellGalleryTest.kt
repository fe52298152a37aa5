/*
 * Drives ShellGallery in a started activity with Robolectric's MediaPlayer and bitmap-factory
 * shadows. The tests cover sort and layout, search, the pager, the slideshow, video controls,
 * resume from history, empty ids and categories. Every MediaPlayer created is collected so a test
 * can reach the player the UI made.
 */
package unnamed

import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [SpeedShadowMediaPlayer::class, ThreadShadowBitmapFactory::class])
class ShellGalleryTest {
    private val players = mutableListOf<MediaPlayer>()
    private fun image(name: String, index: Int, date: Long = 0) =
        GalleryItem(name, "gallery/sea.png", "IMAGE", name, sortIndex = index, createdAt = date)
    private val clips = listOf(GalleryItem("v1", "/media/v1.mp4", "VIDEO", "Clip 1"), GalleryItem("v2", "/media/v2.mp4", "VIDEO", "Clip 2", sortIndex = 1))
    /**
     * Takes the newest player whose data source is the path, so a clip opened again resolves to
     * its latest player.
     */
    private fun player(path: String) = players.last { Shadow.extract<ShadowMediaPlayer>(it).dataSource == DataSource.toDataSource(path) }
    private fun gallery(config: GalleryConfig) = startGallery { ShellGallery(config, onBack = it::finish) }

    @Before
    fun media() {
        // Every clip reports 20 s and a zero preparation delay, so players prepare as soon as they
        // are asked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @Test
    fun overviewListsItemsInTheConfiguredSortAndLayoutAndSearchNarrowsThem() {
        val items = listOf(image("b", 0, 3), image("c", 1, 1), image("a", 2, 2))
        val list = gallery(GalleryConfig(items, layout = "LIST", sortOrder = "NAME_DESC"))
        // The item count, the empty search field, "Search", then the names in NAME_DESC order: c,
        // b, a.
        assertEquals(listOf("3", "", "Search", "c", "b", "a"), list.texts)
        list.run("type B")
        // Typing B keeps only b, so the match ignores case, while the count still reads 3, the
        // total.
        assertEquals(listOf("3", "B", "Search", "b"), list.texts)
        val grid = gallery(GalleryConfig(items, layout = "GRID", gridColumns = 2, sortOrder = "DATE_ASC"))
        // DATE_ASC orders by createdAt: c (1), a (2), b (3). With two columns, c and a share the
        // first row with c on the left, and b opens the second row under c.
        val (c, a, b) = listOf("c", "a", "b").map { grid.activity.composeScene!!.nodeWithText(it)!!.boundsInRoot }
        assertTrue(c.top == a.top && c.left < a.left && b.top > a.top && b.left == c.left)
    }

    @Test
    fun aTapOpensThePagerAtThatItemAndTheArrowsAndThumbnailsMoveIt() {
        val d = gallery(GalleryConfig(listOf(image("a", 0), image("b", 1), image("c", 2)), layout = "LIST"))
        d.run("tap b")
        assertTrue(d.texts.containsAll(listOf("b", "2 / 3")))
        // The last button beside Play moves 2 / 3 to 3 / 3 and the first moves back; each wait
        // lets the page change settle.
        d.tapAt(d.buttonsBeside("Play").last())
        d.run("wait 500")
        assertTrue("3 / 3" in d.texts)
        d.tapAt(d.buttonsBeside("Play").first())
        d.run("wait 500")
        assertTrue("2 / 3" in d.texts)
        d.run("tap a")
        d.run("wait 500")
        assertTrue("1 / 3" in d.texts)
    }

    @Test
    fun theImageSlideshowAdvancesWrapsWithLoopAndStopsAtTheEndWithout() {
        for (loop in listOf(true, false)) {
            val d = gallery(GalleryConfig(listOf(image("a", 0), image("b", 1), image("c", 2)), layout = "LIST", autoPlay = true, imageDurationSeconds = 1, loop = loop))
            d.run("tap a")
            // With 1 s per image, each 1.5 s wait passes one advance. From 1 / 3 that reaches 2,
            // 3, then 1 with loop, or stays at 3 without.
            val seen = (1..3).map { d.run("wait 1500"); d.texts.first { it.endsWith(" / 3") } }
            assertEquals(if (loop) listOf("2 / 3", "3 / 3", "1 / 3") else listOf("2 / 3", "3 / 3", "3 / 3"), seen)
            // Play shows only once the slideshow has stopped, which happens only without loop.
            assertEquals(!loop, d.activity.composeScene!!.nodeWithText("Play") != null)
        }
    }

    @Test
    fun playPauseSeekButtonsAndSpeedActOnThePlayerAndAnEndedVideoAdvances() {
        val d = gallery(GalleryConfig(clips, layout = "LIST"))
        d.run("tap Clip 1")
        d.until { players.isNotEmpty() && Shadow.extract<ShadowMediaPlayer>(player("/media/v1.mp4")).isPrepared }
        val p = player("/media/v1.mp4")
        d.run("tap Play"); d.run("wait 50")
        assertTrue(p.isPlaying)
        d.run("tap Pause"); d.run("wait 50")
        assertFalse(p.isPlaying)
        val (replay, _, forward) = d.buttonsBeside("Play")
        // Forward from 15 s lands on 20 s, the clip's end, and replay from 4 s lands on 0, so both
        // stop at the clip's bounds.
        p.seekTo(15_000); d.run("wait 50"); d.tapAt(forward); d.run("wait 50")
        assertEquals(20_000, p.currentPosition)
        p.seekTo(4_000); d.run("wait 50"); d.tapAt(replay); d.run("wait 50")
        assertEquals(0, p.currentPosition)
        d.run("tap Play"); d.run("tap 1x"); d.run("tap 2x"); d.run("wait 50")
        assertEquals(2f, Shadow.extract<SpeedShadowMediaPlayer>(p).speed)
        Shadow.extract<ShadowMediaPlayer>(p).invokeCompletionListener()
        d.run("wait 500")
        assertTrue(d.texts.containsAll(listOf("Clip 2", "2 / 2")))
    }

    @Test
    fun theSliderLeavesAPlayerThatIsNotPreparedYetAlone() {
        // A -1 delay keeps players in PREPARING, and EMULATE reports calls made in a wrong state
        // as errors instead of throwing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, -1) }
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player; shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val d = gallery(GalleryConfig(clips, layout = "LIST"))
        d.run("tap Clip 1")
        d.until { players.isNotEmpty() && Shadow.extract<ShadowMediaPlayer>(player("/media/v1.mp4")).state == ShadowMediaPlayer.State.PREPARING }
        // Taps the slider row at x 360 while the player is still preparing, and no load-failure
        // text may appear.
        d.tapAt(d.activity.composeScene!!.nodeWithText("0:00")!!.boundsInRoot.center.copy(x = 360f)); d.run("wait 100")
        assertFalse(Strings.videoLoadFailed in d.texts)
    }

    @Test
    fun thumbnailsAndPagesDecodeOffTheMainThread() {
        // onMain is kept between tests, so it is cleared first; it records for each decode whether
        // it ran on the main thread.
        ThreadShadowBitmapFactory.onMain.clear()
        val d = gallery(GalleryConfig(listOf(image("a", 0), image("b", 1)), layout = "GRID"))
        // The two grid thumbnails decode first, and opening b adds at least one page decode. Every
        // recorded entry must be false.
        d.until { ThreadShadowBitmapFactory.onMain.size == 2 }
        d.run("tap b")
        d.until { ThreadShadowBitmapFactory.onMain.size >= 3 }
        assertEquals(listOf(false), ThreadShadowBitmapFactory.onMain.distinct())
    }

    @Test
    fun itemsWithoutAnIdShowInTheListAndThePager() {
        // Both ids are empty, yet tapping Sea must open the pager at 2 / 2.
        val items = listOf(GalleryItem("", "gallery/sunrise.png", "IMAGE", "Sunrise"), GalleryItem("", "gallery/sea.png", "IMAGE", "Sea", sortIndex = 1))
        val d = gallery(GalleryConfig(items, layout = "LIST"))
        d.run("tap Sea")
        assertTrue(d.texts.containsAll(listOf("Sea", "2 / 2")))
    }

    @Test
    fun aRecordedVideoShowsTheResumeBannerAndOpensAtItsSavedPosition() {
        // A stored entry for v2 at 12 s makes the overview show the resume banner with 0:12.
        WatchHistory(RuntimeEnvironment.getApplication(), "shell/bundled").recordEntry(WatchEntry("v2", "Clip 2", 12_000))
        val d = gallery(GalleryConfig(clips, layout = "LIST"))
        assertTrue(d.texts.containsAll(listOf("Continue watching", "0:12")))
        d.run("tap 0:12")
        // The banner opens v2 at item 2, seeks to at least 12 s and starts playing.
        d.until { players.isNotEmpty() && player("/media/v2.mp4").currentPosition >= 12_000 }
        assertTrue(d.texts.containsAll(listOf("Clip 2", "2 / 2")))
        assertTrue(player("/media/v2.mp4").isPlaying)
    }

    @Test
    fun categoriesFilterTheItems() {
        val items = listOf(image("sun", 0).copy(categoryId = "w"), image("sea", 1).copy(categoryId = "c"), image("ice", 2).copy(categoryId = "c"))
        val d = gallery(GalleryConfig(items, listOf(GalleryCategory("w", "Warm"), GalleryCategory("c", "Cool")), layout = "LIST"))
        // With categories the gallery opens on a category list: All videos, then Cool and Warm
        // sorted by name.
        assertEquals(listOf("All videos", "Cool", "Warm", "Library"), d.texts)
        d.run("tap Cool")
        // Cool keeps sea and ice, and here the count shows 2, the filtered size.
        assertEquals(listOf("2", "", "Search", "sea", "ice"), d.texts)
        d.run("back")
        d.run("tap All videos")
        assertEquals(listOf("3", "", "Search", "sun", "sea", "ice"), d.texts)
    }
}
