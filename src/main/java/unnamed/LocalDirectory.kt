package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URLConnection

/** The app's local directory whose files the page may read as stream URLs. */
class LocalDirectory(private val root: File) {
    /** The regular file at [path] under the root (never outside it), or null. */
    fun file(path: String): StreamFile? {
        val base = root.canonicalFile
        val file = File(base, path).canonicalFile
        if (!file.path.startsWith(base.path + File.separator) || !file.isFile) return null
        return StreamFile(file)
    }

    class StreamFile(private val file: File) {
        val path: String get() = file.path
        val length: Long get() = file.length()
        val mimeType: String get() = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

        /** The file's bytes from [offset] on, or null when it can no longer be read. */
        fun open(offset: Long): InputStream? = try {
            FileInputStream(file).also { it.channel.position(offset) }
        } catch (e: java.io.IOException) {
            null
        }
    }
}
