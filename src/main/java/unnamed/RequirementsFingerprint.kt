/*
 * Computes a SHA-256 fingerprint over a requirements file and every local file it pulls in through
 * -r, -c, --requirement or --constraint lines, and uses it to decide whether a dependency folder
 * needs reinstalling. computeFingerprint seeds the digest with a format tag, the Python version
 * and the ABI, then hashTree walks the include graph; a failed read gives null. The fingerprint
 * lives in a marker file inside the dependency folder, which isFingerprintCurrent compares
 * against. installDependencies installs into a staging folder, writes the marker and then swaps
 * the staging folder into place.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

object RequirementsFingerprint {
    private const val MARKER = ".w2a_deps.sha256"
    /**
     * Captures the path after the include flag, whether it is separated by spaces or by =, and
     * drops a trailing comment that starts after whitespace.
     */
    private val include = Regex("""^\s*(?:--(?:requirement|constraint)(?:\s+|=)|-[rc]\s*)(\S.*?)\s*(?:\s+#.*)?$""")

    private fun hashTree(
        visited: MutableSet<File>,
        digest: MessageDigest,
        file: File,
    ) {
        val canonical = file.canonicalFile
        // Canonical paths stop include cycles and repeated includes from hashing the same file
        // twice.
        if (!visited.add(canonical)) return
        val bytes = file.readBytes()
        // The length prefix and zero separator mark where each file's bytes start and end, so
        // moving content from one included file to another changes the hash.
        digest.update(bytes.size.toString().toByteArray(StandardCharsets.UTF_8))
        digest.update(0)
        digest.update(bytes)

        bytes.toString(StandardCharsets.UTF_8).lineSequence().forEach { line ->
            val reference =
                include.matchEntire(line)
                    ?.groupValues
                    ?.get(1)
                    ?.trim()
                    ?.trim('"', '\'')
            // URL references are not followed; relative paths resolve against the including file's
            // folder.
            if (reference == null || reference.contains("://")) return@forEach
            val referenced = File(reference).let { if (it.isAbsolute) it else File(file.parentFile, reference) }
            hashTree(visited, digest, referenced)
        }
    }

    fun computeFingerprint(
        requirements: File,
        pythonVersion: String,
        abi: String,
    ): String? =
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val visited = mutableSetOf<File>()
            digest.update("2\n$pythonVersion\n$abi\n".toByteArray(StandardCharsets.UTF_8))
            hashTree(visited, digest, requirements)
            // Each byte becomes two lowercase hex digits, so a fingerprint is 64 characters long.
            digest.digest().joinToString("") { it.toHexString() }
        } catch (e: IOException) {
            null
        }

    /**
     * The marker file on its own does not count as installed content.
     */
    fun containsDependencyFiles(directory: File): Boolean =
        directory.isDirectory &&
            directory.walkTopDown().any { it.isFile && it != File(directory, MARKER) }

    fun writeFingerprint(
        directory: File,
        fingerprint: String,
    ) {
        File(directory, MARKER).writeText(fingerprint)
    }

    fun isFingerprintCurrent(
        directory: File,
        fingerprint: String?,
    ): Boolean = fingerprint != null && runCatching { File(directory, MARKER).readText().trim() == fingerprint }.getOrDefault(false)

    @Throws(IOException::class)
    fun installDependencies(
        directory: File,
        fingerprint: String,
        stagingParent: File,
        install: (File) -> Boolean,
    ): Boolean {
        val staging = File(stagingParent, "python-deps-${UUID.randomUUID()}")
        val packages = File(staging, "packages")
        val previous = File(staging, "previous")
        if (!packages.mkdirs()) return false

        try {
            if (!install(packages) || !containsDependencyFiles(packages)) return false
            writeFingerprint(packages, fingerprint)
            // The old folder is moved aside first; if the new folder cannot take its place, the
            // old one is moved back, and an IOException is raised if that also fails.
            if (directory.exists() && !directory.renameTo(previous)) return false
            if (!packages.renameTo(directory)) {
                previous.takeIf(File::exists)?.let {
                    if (!it.renameTo(directory)) throw IOException("Could not restore Python dependencies from $it")
                }
                return false
            }
            return true
        } finally {
            // Keep the staging folder while it holds the only copy of the previous dependencies.
            if (!previous.exists() || directory.exists()) {
                staging.deleteRecursively()
            }
        }
    }
}
