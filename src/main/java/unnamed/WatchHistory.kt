/*
 * Keeps resume positions in a private SharedPreferences file and exposes the most recent entry as
 * a StateFlow. recordEntry writes the position under a per-video key and a JSON record under the
 * latest key, then updates the flow. removeVideo deletes the per-video key, and the latest record
 * too when it names the same id. readLatest rebuilds the entry from that JSON but reads its
 * position from the per-video key.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Remembers the last watched video and each video's saved position. Keys are namespaced
 * by a SHA-256 hash of [scope], and video ids are stored hashed as well.
 */
class WatchHistory(context: Context, scope: String) {

    private val preferences =
        context.getSharedPreferences("gallery_watch_history", Context.MODE_PRIVATE)

    private val prefix = scope.sha256()
    private val latestKey = "$prefix/latest"
    /**
     * Declared after preferences and latestKey because readLatest reads both while the object is
     * being built.
     */
    private val recent = MutableStateFlow(readLatest())
    val latestEntry: StateFlow<WatchEntry?> = recent.asStateFlow()

    /**
     * Each digest byte becomes two hex characters, so every prefix and video key segment is 64
     * characters long.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "", transform = Byte::toHexString)

    private fun readLatest(): WatchEntry? {
        val raw = preferences.getString(latestKey, null) ?: return null
        // Malformed JSON or a missing field gives null instead of throwing.
        return runCatching {
            val json = JSONObject(raw)
            val id = json.getString("id")
            val position = getSavedPosition(id)
            val folders = json.getJSONArray("folders")
            // A latest record whose per-video position was removed or never stored is treated as
            // absent.
            if (position <= 0) null else WatchEntry(
                id = id,
                title = json.getString("title"),
                position = position,
                folders = List(folders.length()) { folders.getString(it) },
            )
        }.getOrNull()
    }

    private fun videoKey(videoId: String) = "$prefix/video/${videoId.sha256()}"

    fun recordEntry(entry: WatchEntry) {
        // Positions under the threshold are not kept, and any stored one is cleared.
        if (entry.position < MIN_POSITION_MS) {
            removeVideo(entry.id)
            return
        }
        val key = videoKey(entry.id)
        // Skips the write when the entry, compared field by field including folders, and its
        // stored position are unchanged.
        if (recent.value == entry && preferences.getInt(key, 0) == entry.position) return
        preferences.edit()
            .putInt(key, entry.position)
            .putString(latestKey, JSONObject()
                .put("id", entry.id)
                .put("title", entry.title)
                .put("folders", JSONArray(entry.folders))
                .toString())
            .apply()
        recent.value = entry
    }

    fun removeVideo(videoId: String) {
        val key = videoKey(videoId)
        val hasVideo = preferences.contains(key)
        if (!hasVideo) return
        val clearingLatest = readLatest()?.id == videoId
        // Both removals go into one editor, which is then applied asynchronously.
        preferences.edit().remove(key).apply {
            if (clearingLatest) remove(latestKey)
        }.apply()
        if (clearingLatest) recent.value = null
    }

    fun getSavedPosition(videoId: String): Int =
        preferences.getInt(videoKey(videoId), 0)
}

/** A video's resume record: its key, title, position in ms and the ids of the folders it lies in. */
data class WatchEntry(
    val id: String,
    val title: String,
    val position: Int,
    val folders: List<String> = emptyList(),
)
