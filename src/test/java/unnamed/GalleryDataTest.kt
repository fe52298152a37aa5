/*
 * Tests three data helpers: WatchHistory persistence, encryption round trips between
 * AssetEncryptor and AssetDecryptor, and isVideoFile classification. WatchHistory instances built
 * with the same name share stored state, so a fresh instance can confirm what was saved or
 * cleared.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class GalleryDataTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun watchHistoryForgetsShortPositionsAndClearsTheLatestWithItsVideo() {
        val history = WatchHistory(context, "s")
        history.recordEntry(WatchEntry("a", "A", 5_000, listOf("f1")))
        history.recordEntry(WatchEntry("b", "B", 7_000))
        // A new instance under the same name "s" sees the latest entry, while the name "other"
        // starts empty.
        assertEquals(WatchEntry("b", "B", 7_000), WatchHistory(context, "s").latestEntry.value)
        assertNull(WatchHistory(context, "other").latestEntry.value)
        // A 999 ms position is not kept: the saved position for "a" reads 0, and "b" remains the
        // latest entry.
        history.recordEntry(WatchEntry("a", "A", 999, listOf("f1")))
        assertEquals(0, history.getSavedPosition("a"))
        assertEquals("b", history.latestEntry.value?.id)
        // Removing the latest entry's video clears latestEntry both in memory and in storage, as
        // the fresh instance on the next line shows.
        history.removeVideo("b")
        assertNull(history.latestEntry.value)
        assertNull(WatchHistory(context, "s").latestEntry.value)
    }

    @Test
    fun assetEncryptorBytesAndStreamFormsDecryptThroughAssetDecryptor() {
        // 100,000 bytes spans many 4096-byte chunks, so the stream form encrypts more than one
        // chunk.
        val data = ByteArray(100_000) { (it * 31).toByte() }
        val encryptor = AssetEncryptor(assetKey(context.packageName))
        val stream = ByteArrayOutputStream()
        encryptor.encryptStream(data.inputStream(), "gallery/x.bin", stream, 4096)
        val decryptor = AssetDecryptor(context)
        // The whole-array form and the chunked stream form both decrypt back to the same bytes.
        assertArrayEquals(data, decryptor.decrypt("gallery/x.bin", encryptor.encryptAsset(data, "gallery/x.bin")))
        assertArrayEquals(data, decryptor.decrypt("gallery/x.bin", stream.toByteArray()))
        // The asset path is part of the encryption: the same bytes decrypted under gallery/y.bin
        // fail with EncryptionException.
        assertTrue(runCatching { decryptor.decrypt("gallery/y.bin", stream.toByteArray()) }.exceptionOrNull() is EncryptionException)
        // The sample's encrypted asset, packed as gallery/forest.png.enc.
        assertTrue(decryptor.isEncrypted("gallery/forest.png"))
        assertFalse(decryptor.isEncrypted("gallery/sea.png"))
        // The decrypted bytes decode to an image 48 pixels wide.
        assertEquals(48, BitmapDecoder.decode(decryptor.decryptAsset("gallery/forest.png")).width)
    }

    @Test
    fun isVideoFileByMimeAndByExtension() {
        // The MIME check ignores case. A null MIME type falls back to the extension, also ignoring
        // case, and so does application/octet-stream. A non-video MIME type such as image/png wins
        // over a .mp4 name.
        assertTrue(isVideoFile("VIDEO/mp4", "x"))
        assertTrue(isVideoFile(null, "clip.MP4"))
        assertTrue(isVideoFile("application/octet-stream", "a.mkv"))
        assertFalse(isVideoFile("image/png", "a.mp4"))
        assertFalse(isVideoFile(null, "notes.txt"))
    }
}
