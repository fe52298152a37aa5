package unnamed

import android.content.Context
import android.os.Build
import com.brimevo.core.download.DownloadManager
import com.brimevo.util.ResilientDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Python runtime of the device (an interpreter started through a musl linker, both in the app's files dir for
 * the device's ABI): downloads it from the mirrors, checks it, and installs a project's requirements with pip.
 */
object PythonDependencyManager {
    private const val TAG = "PythonDependencyManager"
    private const val PYTHON_VERSION = "3.12.9"
    private const val PYTHON_RELEASE = "20250317"
    private const val ALPINE_BRANCH = "v3.21"
    private const val MUSL_PACKAGE = "musl-1.2.5-r9.apk"
    private const val VERIFY_TIMEOUT_MS = 15_000L
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android) PythonRuntime"

    /** The default base address of each mirror; MirrorPreferences.setMirrorBase points one elsewhere. */
    val mirrorBases = linkedMapOf(
        "python-cn" to "https://registry.npmmirror.com/-/binary/python-build-standalone",
        "python-global" to "https://github.com/astral-sh/python-build-standalone/releases/download",
        "musl-cn" to "https://mirrors.tuna.tsinghua.edu.cn/alpine",
        "musl-global" to "https://dl-cdn.alpinelinux.org/alpine",
    )

    /** Device ABI to the architecture of its musl builds (Python's target triple and Alpine's arch); others have none. */
    private val muslArches = mapOf("arm64-v8a" to "aarch64", "x86_64" to "x86_64")

    sealed class DownloadState {
        object Idle : DownloadState()
        object Preparing : DownloadState()
        data class Downloading(val name: String, val downloaded: Long = 0, val total: Long = -1) : DownloadState()
        object Ready : DownloadState()
        data class Error(val message: String) : DownloadState()
    }

    class RuntimeMirror(val pythonUrls: List<String>, val muslUrls: List<String>)

    val cancelRequested = AtomicBoolean(false)
    val downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val installMutex = Mutex()

    fun detectAbi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"

    private fun runtimeDir(context: Context) = File(context.filesDir, "python-runtime/${detectAbi()}")

    /** Where a project's requirements are installed (the folder RequirementsFingerprint keeps current). */
    fun dependencyDir(context: Context) = File(context.filesDir, "python-deps")

    fun findPythonBinary(context: Context): File? =
        File(runtimeDir(context), "python/bin/python3").takeIf { it.isFile }

    fun findMuslLinker(context: Context): File? {
        val arch = muslArches[detectAbi()] ?: return null
        return File(runtimeDir(context), "musl/ld-musl-$arch.so.1").takeIf { it.isFile }
    }

    /** Makes both binaries executable, whatever the archive or an earlier run left. */
    fun prepareRuntime(context: Context) {
        findPythonBinary(context)?.setExecutable(true, false)
        findMuslLinker(context)?.setExecutable(true, false)
    }

    fun markReady() {
        downloadState.value = DownloadState.Ready
    }

    fun reportError(message: String) {
        AppLogger.w(TAG, message)
        downloadState.value = DownloadState.Error(message)
    }

    /** The running download task (name and progress) becomes the state while a download is under way. */
    fun syncDownloadState() {
        val task = DownloadManager.tasks.lastOrNull { it.status == DownloadManager.Status.RUNNING } ?: return
        downloadState.update { state ->
            if (state is DownloadState.Preparing || state is DownloadState.Downloading) {
                DownloadState.Downloading(task.name, task.downloaded, task.total)
            } else {
                state
            }
        }
    }

    fun pythonMirrorUrls(abi: String, preferChinaMirror: Boolean): List<String> {
        val arch = muslArches[abi] ?: return emptyList()
        val file = "$PYTHON_RELEASE/cpython-$PYTHON_VERSION+$PYTHON_RELEASE-$arch-unknown-linux-musl-install_only.tar.gz"
        return mirrorOrder("python", preferChinaMirror).map { "${mirrorBases.getValue(it)}/$file" }
    }

    fun muslMirrorUrls(abi: String, preferChinaMirror: Boolean): List<String> {
        val arch = muslArches[abi] ?: return emptyList()
        return mirrorOrder("musl", preferChinaMirror).map {
            "${mirrorBases.getValue(it)}/$ALPINE_BRANCH/main/$arch/$MUSL_PACKAGE"
        }
    }

    private fun mirrorOrder(kind: String, preferChinaMirror: Boolean) =
        if (preferChinaMirror) listOf("$kind-cn", "$kind-global") else listOf("$kind-global", "$kind-cn")

    /** Puts the base address stored in MirrorPreferences in place of the default one that [url] starts with. */
    private fun withStoredBase(context: Context, url: String): String {
        val (mirror, base) = mirrorBases.entries.firstOrNull { url.startsWith(it.value + "/") } ?: return url
        val stored = MirrorPreferences.getMirrorBase(context, mirror)?.trimEnd('/') ?: return url
        return stored + url.removePrefix(base)
    }

    /** Fetches Python, then the musl linker if it is missing too; the interpreter cannot start without it. */
    suspend fun downloadPython(context: Context, mirror: RuntimeMirror, abi: String): Boolean {
        val needsMusl = findMuslLinker(context) == null
        if (mirror.pythonUrls.isEmpty() || needsMusl && mirror.muslUrls.isEmpty()) {
            reportError(String.format(Strings.muslUnsupportedAbi, abi))
            return false
        }
        val name = "Python $PYTHON_VERSION"
        downloadState.value = DownloadState.Downloading(name)
        if (!downloadEach(context, "python", name, mirror.pythonUrls) { unpackPython(context, it) }) return false
        if (!needsMusl) return true
        downloadState.value = DownloadState.Downloading("musl linker")
        return downloadMusl(context, mirror.muslUrls, abi)
    }

    suspend fun downloadMusl(context: Context, urls: List<String>, abi: String): Boolean =
        downloadEach(context, "musl", "musl linker", urls) { unpackMusl(context, it, abi) }

    /** Tries each mirror in turn until one archive downloads and unpacks; false when all failed or on a cancel. */
    private suspend fun downloadEach(
        context: Context,
        id: String,
        name: String,
        urls: List<String>,
        unpack: (File) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val archive = File(runtimeDir(context).apply { mkdirs() }, "$id.download")
        var lastError: String? = null
        for (url in urls.map { withStoredBase(context, it) }) {
            DownloadManager.start(id, name)
            try {
                if (!fetch(url, archive, id) { cancelRequested.get() || !isActive }) {
                    DownloadManager.fail(id, "cancelled")
                    downloadState.value = DownloadState.Idle
                    return@withContext false
                }
                unpack(archive)
                prepareRuntime(context)
                DownloadManager.complete(id)
                return@withContext true
            } catch (e: IOException) {
                AppLogger.w(TAG, "$name from $url failed: ${e.message}")
                lastError = e.message
                DownloadManager.fail(id, e.message.orEmpty())
            } finally {
                archive.delete()
            }
        }
        reportError(lastError ?: Strings.unknownError)
        false
    }

    /** Copies [url] to [target] with progress through DownloadManager; false if [cancelled] said stop. */
    private fun fetch(url: String, target: File, id: String, cancelled: () -> Boolean): Boolean {
        ResilientDownloader(log = { AppLogger.d(TAG, it) }).download(url, USER_AGENT, null).use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    if (cancelled()) return false
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    done += count
                    DownloadManager.progress(id, done, input.totalSize)
                }
            }
        }
        return true
    }

    /** The archive holds python/ (bin, lib); it replaces the old folder only once it is unpacked whole. */
    private fun unpackPython(context: Context, archive: File) {
        val root = runtimeDir(context)
        val staging = File(root, "python.staging").apply { deleteRecursively() }
        readTar(archive) { name -> File(staging, name) }
        val unpacked = File(staging, "python")
        if (!File(unpacked, "bin/python3").exists()) throw IOException("No python/bin/python3 in the archive")
        val python = File(root, "python").apply { deleteRecursively() }
        if (!unpacked.renameTo(python)) throw IOException("Could not move $unpacked into place")
        staging.deleteRecursively()
    }

    /** Alpine's musl package holds the linker as lib/ld-musl-<arch>.so.1; only that file is kept. */
    private fun unpackMusl(context: Context, archive: File, abi: String) {
        val linker = File(runtimeDir(context), "musl/ld-musl-${muslArches[abi]}.so.1")
        val part = File(linker.path + ".part").apply { parentFile?.mkdirs() }
        readTar(archive) { name -> part.takeIf { name.matches(Regex("lib/ld-musl-[^/]+\\.so\\.1")) } }
        if (!part.isFile || !part.renameTo(linker)) throw IOException("No musl linker in the archive")
    }

    /**
     * Unpacks a gzip'd tar (Alpine packages are several such archives one after another) entry by entry to the file
     * [target] names, or skips the entry when it gives null. Regular files, folders and symbolic links are made.
     */
    private fun readTar(archive: File, target: (String) -> File?) {
        TarArchiveInputStream(GzipCompressorInputStream(archive.inputStream().buffered(), true)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val file = target(entry.name.removePrefix("./"))
                    ?.takeIf { it.canonicalPath.startsWith(archive.parentFile!!.canonicalPath) } ?: continue
                when {
                    entry.isDirectory -> file.mkdirs()
                    entry.isSymbolicLink -> {
                        file.parentFile?.mkdirs()
                        file.delete()
                        Files.createSymbolicLink(file.toPath(), Paths.get(entry.linkName))
                    }
                    entry.isFile -> {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { input.copyTo(it) }
                        if (entry.mode and 0b001_001_001 != 0) file.setExecutable(true, false)
                    }
                }
            }
        }
    }

    /** Starts the interpreter through the musl linker, as the device has no system musl; null without a runtime. */
    private fun startRuntime(context: Context, args: List<String>, extraEnv: Map<String, String>, workDir: File?): Process? {
        val python = findPythonBinary(context) ?: return null
        val musl = findMuslLinker(context) ?: return null
        val home = python.parentFile!!.parentFile!!
        val builder = ProcessBuilder(listOf(musl.path, "--library-path", File(home, "lib").path, python.path) + args)
            .redirectErrorStream(true)
        workDir?.let { builder.directory(it) }
        builder.environment().apply {
            put("PYTHONHOME", home.path)
            put("HOME", context.filesDir.path)
            put("TMPDIR", context.cacheDir.path)
            putAll(extraEnv)
        }
        return builder.start()
    }

    /** The interpreter's own "Python X.Y.Z" line, or null if it does not start, fails or outruns the time limit. */
    private suspend fun runtimeVersion(context: Context): String? = withContext(Dispatchers.IO) {
        val process = try {
            startRuntime(context, listOf("--version"), emptyMap(), null)
        } catch (e: IOException) {
            AppLogger.w(TAG, "Python runtime did not start", e)
            null
        } ?: return@withContext null
        try {
            // The output is one short line, so it cannot fill the pipe while the exit is awaited.
            if (!awaitExit(process, VERIFY_TIMEOUT_MS) || process.exitValue() != 0) return@withContext null
            process.inputStream.bufferedReader().readText().trim().takeIf { it.startsWith("Python ") }
        } finally {
            destroyAndAwait(process)
        }
    }

    suspend fun verifyRuntime(context: Context): Boolean = runtimeVersion(context) != null

    /**
     * Installs projectDir/requirements.txt with pip into [dependencyDir]: skipped while its fingerprint is current,
     * otherwise installed into a staging folder that replaces the old one. Every line pip prints goes to [onOutput].
     */
    suspend fun runInstall(
        context: Context,
        projectDir: File,
        extraEnv: Map<String, String>,
        onOutput: (String) -> Unit,
    ): Boolean {
        val requirements = File(projectDir, "requirements.txt")
        if (!requirements.isFile) return true
        val version = runtimeVersion(context)?.removePrefix("Python ")
        if (version == null) {
            onOutput(Strings.pythonRuntimeVerifyFailed)
            return false
        }
        return withContext(Dispatchers.IO) {
            val directory = dependencyDir(context)
            val fingerprint = RequirementsFingerprint.computeFingerprint(requirements, version, detectAbi())
            if (RequirementsFingerprint.isFingerprintCurrent(directory, fingerprint)) {
                onOutput(Strings.requirementsUpToDate)
                return@withContext true
            }
            val installed = fingerprint != null && try {
                RequirementsFingerprint.installDependencies(directory, fingerprint, context.filesDir) { target ->
                    pip(context, requirements, target, extraEnv, onOutput)
                }
            } catch (e: IOException) {
                AppLogger.e(TAG, "Installing requirements failed", e)
                false
            }
            onOutput(if (installed) Strings.requirementsInstalled else Strings.requirementsInstallFailed)
            installed
        }
    }

    private fun pip(context: Context, requirements: File, target: File, extraEnv: Map<String, String>, onOutput: (String) -> Unit): Boolean {
        val args = listOf(
            "-m", "pip", "install", "--disable-pip-version-check", "--no-input", "--no-cache-dir",
            "--target", target.path, "-r", requirements.path,
        )
        // Relative paths in requirements.txt (a local wheel, say) resolve against the project folder.
        val process = startRuntime(context, args, extraEnv, requirements.parentFile) ?: return false
        try {
            process.inputStream.bufferedReader().useLines { lines -> lines.forEach(onOutput) }
            return process.waitFor() == 0
        } finally {
            destroyAndAwait(process)
        }
    }
}
