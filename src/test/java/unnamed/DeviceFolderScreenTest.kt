/*
 * Drives ShellGallery's device-folder flow end to end through ShellDriver commands. The test picks
 * a tree from ExternalStorageProvider, then checks the listing and search filtering. It opens a
 * video, comes back to find a resume entry, and resumes from it. Finally it deletes that video and
 * expects a "gone" message instead of playback. ShadowMediaPlayer hooks give each player a fixed
 * duration and collect every player created, so until() can poll the newest player's state.
 */
package unnamed

import android.media.MediaPlayer
import com.android.externalstorage.ExternalStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceFolderScreenTest {
    @get:Rule val storage = TemporaryFolder()

    @Test
    fun aPickedFolderListsOpensSearchesPlaysAndFindsTheRecentVideoAgainOrReportsItMissing() {
        val dir = storage.root
        File(dir, "Trips").mkdirs(); File(dir, "Music").mkdirs()
        // notes.txt does not appear in any expected list, so only folders and video files are
        // listed.
        listOf("Trips/alps.webm", "beach.mp4", "notes.txt").forEach { File(dir, it).writeText("x") }
        // The provider reads this static directory, so it has to be set before the picker result
        // is delivered.
        ExternalStorageProvider.storageDir = dir
        val players = mutableListOf<MediaPlayer>()
        // Every player reports a 60,000 ms duration, long enough that the 2-second wait below
        // stays well inside the video.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val d = startGallery { ShellGallery(GalleryConfig(useHostMedia = true), onBack = it::finish) }

        d.run("tap Choose folder")
        // This simulates the folder picker returning the provider's tree URI.
        d.run("result ${ExternalStorageProvider.treeUri()}")
        d.until { "Trips" in d.texts }
        // The empty first string is the search field and the last entry is the screen title.
        // Folders (Music, Trips) come before files.
        assertEquals(listOf("", "Search", "Music", "Trips", "beach.mp4", "Device folder"), d.texts)
        d.run("type BEA")
        // Matching is case-insensitive: "BEA" finds beach.mp4, and both folders drop out of the
        // list.
        assertEquals(listOf("BEA", "Search", "beach.mp4", "Device folder"), d.texts)
        // "type" with no text clears the search before the folder is opened.
        d.run("type")
        d.run("tap Trips")
        d.until { "alps.webm" in d.texts }
        assertEquals(listOf("", "Search", "alps.webm", "Trips"), d.texts)

        d.run("tap alps.webm")
        d.until { players.lastOrNull()?.isPlaying == true }
        assertTrue(d.texts.containsAll(listOf("alps.webm", "1 / 1")))
        // Playing for 2000 ms before leaving gives the resume entry its "0:02" position.
        d.run("wait 2000")
        d.run("back")
        d.run("back")
        d.until { "Music" in d.texts }
        // The first back leaves the player and the second leaves Trips, which is why "Music" shows
        // the root list again.
        assertTrue(d.texts.containsAll(listOf("Continue watching", "alps.webm", "0:02", "Device folder")))

        d.run("tap Continue watching")
        // Continue watching resumes playback at or past the 2000 ms recorded earlier, not from the
        // start.
        d.until { players.lastOrNull()?.let { it.isPlaying && it.currentPosition >= 2_000 } == true }
        assertTrue(d.texts.containsAll(listOf("alps.webm", "1 / 1")))
        d.run("back")
        d.until { "Trips" in d.texts }
        d.run("back")
        d.until { "Music" in d.texts }
        // The video is deleted while its history entry remains, so the next tap reports it missing
        // and the root list (beach.mp4) stays on screen.
        File(dir, "Trips/alps.webm").delete()
        d.run("tap Continue watching")
        d.until { "The last watched video is gone" in d.texts }
        assertTrue("beach.mp4" in d.texts)
    }
}
