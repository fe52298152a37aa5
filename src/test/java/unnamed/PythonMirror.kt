/*
 * Starts the local Python HTTP server once per test JVM and points the app's mirror preferences at
 * paths on it.
 */
package unnamed

import android.content.Context
import android.os.Build
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The stand-in mirror (stubs/python-runtime/serve.py) on 127.0.0.1, started once per test JVM. */
object PythonMirror {
    /**
     * Started lazily on the first read of address, with stderr discarded; a shutdown hook kills
     * the process when the JVM exits.
     */
    private val process: Process by lazy {
        ProcessBuilder("python3", "stubs/python-runtime/serve.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            .also { Runtime.getRuntime().addShutdownHook(Thread { it.destroy() }) }
    }
    /**
     * Blocks until the script prints its first line, then drops the "port " prefix to get the port
     * number.
     */
    val address: String by lazy { "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("port ") }

    /** Points the mirrors at the server's [python] / [musl] paths, global first, on an x86_64 device. */
    fun use(context: Context, python: String = "python", musl: String = "alpine", cnPython: String = "missing") {
        // Forces the device ABI to x86_64, so the runtime is looked up under that ABI.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
        MirrorPreferences.setMirrorMode(context, MirrorPreferences.MirrorMode.GLOBAL)
        MirrorPreferences.setMirrorBase(context, "python-global", "$address/$python")
        // The cn Python mirror defaults to the server's "missing" path, so only the global mirror
        // serves Python unless a test overrides it.
        MirrorPreferences.setMirrorBase(context, "python-cn", "$address/$cnPython")
        MirrorPreferences.setMirrorBase(context, "musl-global", "$address/$musl")
    }

    /**
     * Where the runtime for abi is kept, under the app's filesDir.
     */
    fun runtimeDir(context: Context, abi: String) = File(context.filesDir, "python-runtime/$abi")
}
