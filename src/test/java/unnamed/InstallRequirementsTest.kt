/*
 * Tests InstallRequirementsCoroutine.install against the local mirror. Before each test the Python
 * runtime is downloaded, then a wheel is copied from the mirror into a project folder, and
 * requirements.txt points at that wheel. The tests check three things: the package lands in the
 * dependency directory with pip's output streamed out, an unchanged requirements file is skipped
 * with one up-to-date line, and two installs started together run one after the other.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class InstallRequirementsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Created lazily so filesDir is read only after Robolectric has set up the application.
     */
    private val project by lazy { File(context.filesDir, "project").apply { mkdirs() } }
    private val wheel = "demo_pkg-1.0-py3-none-any.whl"

    @Before
    fun runtimeAndProject() = runBlocking {
        PythonMirror.use(context)
        // Installing needs a working runtime, so setup fails early if start returns false.
        assertTrue(PythonRuntimeDownloadStarter.start(context))
        File(project, wheel).writeBytes(URL("${PythonMirror.address}/wheels/$wheel").readBytes())
        File(project, "requirements.txt").writeText("./$wheel\n")
    }

    private suspend fun install(output: MutableList<String>, tag: String = "") =
        InstallRequirementsCoroutine.install(context, project, emptyMap()) { output += tag + it }

    @Test
    fun installsALocalWheelAndStreamsPipOutput() = runBlocking {
        val output = mutableListOf<String>()
        assertTrue(install(output))
        assertTrue(File(PythonDependencyManager.dependencyDir(context), "demo_pkg/__init__.py").isFile)
        assertTrue(output.toString(), output.any { it.startsWith("Successfully installed demo-pkg-1.0") })
    }

    @Test
    fun sameFingerprintIsSkippedAndInstallsRunOneAfterTheOther() = runBlocking {
        val output = mutableListOf<String>()
        assertTrue(install(output))
        output.clear()
        assertTrue(install(output))
        // The second install with unchanged requirements emits only the up-to-date line, without
        // running pip.
        assertEquals(listOf(Strings.requirementsUpToDate), output)

        // Changed requirements: of two installs at once, one runs pip, the other waits and then finds it current.
        File(project, "requirements.txt").appendText("# changed\n")
        val both = Collections.synchronizedList(mutableListOf<String>())
        // Both installs start on Dispatchers.IO at the same time, so they really contend.
        val runs = listOf("a:", "b:").map { tag -> async(Dispatchers.IO) { install(both, tag) } }
        assertTrue(runs.all { it.await() })
        // Exactly one line is a skip, and it is the last line overall. No earlier line carries the
        // skipping run's tag, so the other run's pip output all came before it.
        val skipped = both.single { it.endsWith(Strings.requirementsUpToDate) }
        assertEquals(both.toString(), skipped, both.last())
        assertTrue(both.toString(), both.dropLast(1).all { it.take(2) != skipped.take(2) })
    }
}
