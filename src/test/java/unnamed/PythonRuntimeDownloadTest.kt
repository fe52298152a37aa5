/*
 * Tests PythonRuntimeDownloadStarter.start against the local mirror, watching
 * PythonDependencyManager.downloadState. The first test checks the state sequence of a fresh
 * download and then verifies the result. The second test runs four faults in one sequence, each
 * relying on the files left by the one before: an ABI with no musl build, a runtime that fails
 * verification, an install already complete, and a preferred mirror that fails.
 */
package unnamed

import android.content.Context
import android.os.Build
import org.robolectric.RuntimeEnvironment
import com.brimevo.core.download.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PythonRuntimeDownloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read returns the state as it is at that moment.
     */
    private val state get() = PythonDependencyManager.downloadState.value

    @Test
    fun freshDownloadGoesPreparingDownloadingReadyAndVerifies() = runBlocking {
        PythonMirror.use(context)
        val seen = CopyOnWriteArrayList<String>()
        // Unconfined collection sees each state as it is set. Only changes of state class are
        // recorded, and drop(1) below skips the state held before start.
        val watch = launch(Dispatchers.Unconfined) {
            PythonDependencyManager.downloadState.collect { if (seen.lastOrNull() != it.javaClass.simpleName) seen += it.javaClass.simpleName }
        }
        assertTrue(PythonRuntimeDownloadStarter.start(context))
        watch.cancel()
        assertEquals(listOf("Preparing", "Downloading", "Ready"), seen.drop(1))
        assertNotNull(PythonDependencyManager.findMuslLinker(context))
        assertTrue(PythonDependencyManager.verifyRuntime(context))
    }

    @Test
    fun faults() = runBlocking {
        // An ABI without a musl build: Python is there, the linker cannot be had.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86"))
        // An empty python3 file is enough to make the x86 runtime count as present, so the failure
        // comes from the linker alone.
        File(PythonMirror.runtimeDir(context, "x86"), "python/bin/python3").apply { parentFile!!.mkdirs() }.writeText("")
        assertFalse(PythonRuntimeDownloadStarter.start(context))
        // start returns false, and the Error state carries the muslUnsupportedAbi message
        // formatted with "x86".
        assertEquals(PythonDependencyManager.DownloadState.Error(String.format(Strings.muslUnsupportedAbi, "x86")), state)

        // A runtime that fails verification.
        PythonMirror.use(context, python = "broken/python")
        assertFalse(PythonRuntimeDownloadStarter.start(context))
        assertEquals(PythonDependencyManager.DownloadState.Error(Strings.pythonRuntimeVerifyFailed), state)

        // Both binaries present: nothing is downloaded (and nothing verified).
        assertTrue(PythonRuntimeDownloadStarter.start(context))
        // An empty DownloadManager task list and the Ready state show that start returned without
        // queuing any download.
        assertEquals(emptyList<DownloadManager.Task>(), DownloadManager.tasks)
        assertEquals(PythonDependencyManager.DownloadState.Ready, state)

        // The preferred mirror fails (404): the next one serves the runtime.
        PythonMirror.runtimeDir(context, "x86_64").deleteRecursively()
        // Deleting the x86_64 runtime forces a new download. The global path now fails, and the cn
        // path serves the runtime.
        PythonMirror.use(context, python = "missing/python", cnPython = "python")
        assertTrue(PythonRuntimeDownloadStarter.start(context))
        assertTrue(PythonDependencyManager.verifyRuntime(context))
    }
}
