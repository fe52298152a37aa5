/*
 * Shows the Python runtime's preparation state and the output of installing a bundled project's
 * requirements. On first composition, an effect stores the configured mirror mode and base
 * addresses, then starts the runtime. Only if that start returns true does it copy the project
 * from assets into files/python-project on the IO dispatcher and install its requirements. The
 * title follows PythonDependencyManager.downloadState, and each line the installer reports is
 * added to a list that the scrolling column renders.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The PYTHON shell: prepares the Python runtime, then installs the bundled project's requirements. */
@Composable
fun PythonShell(config: ShellConfig) {
    val context = LocalContext.current
    val state by PythonDependencyManager.downloadState.collectAsState()
    val output = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it runs once while this composable stays in the composition. The mirror
    // settings are stored before the runtime start and the install are called.
    LaunchedEffect(Unit) {
        // A mode name that matches no entry, including an empty one, leaves the stored mode
        // unchanged.
        MirrorPreferences.MirrorMode.entries.firstOrNull { it.name == config.mirrorMode }
            ?.let { MirrorPreferences.setMirrorMode(context, it) }
        config.mirrorBases.forEach { (mirror, base) -> MirrorPreferences.setMirrorBase(context, mirror, base) }
        if (PythonRuntimeDownloadStarter.start(context)) {
            val projectDir = File(context.filesDir, "python-project")
            withContext(Dispatchers.IO) { copyAssets(context, config.pythonProject, projectDir) }
            // Each reported line is appended in a coroutine of the composition's scope, not
            // directly inside the callback.
            InstallRequirementsCoroutine.install(context, projectDir, emptyMap()) { line -> scope.launch { output += line } }
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(runtimeStateText(state), style = MaterialTheme.typography.titleMedium)
        Column(Modifier.padding(top = 8.dp).verticalScroll(rememberScrollState())) {
            output.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

private fun runtimeStateText(state: PythonDependencyManager.DownloadState): String = when (state) {
    PythonDependencyManager.DownloadState.Idle -> Strings.pythonRuntimeIdle
    PythonDependencyManager.DownloadState.Preparing -> Strings.pythonRuntimePreparing
    is PythonDependencyManager.DownloadState.Downloading -> String.format(Strings.pythonRuntimeDownloadingFormat, state.name) +
        if (state.total > 0) " ${state.downloaded * 100 / state.total}%" else ""
    PythonDependencyManager.DownloadState.Ready -> Strings.pythonRuntimeReady
    is PythonDependencyManager.DownloadState.Error -> state.message
}

/** Copies the assets folder [path] to [target] (a fresh copy each start, so it matches the bundled project). */
private fun copyAssets(context: Context, path: String, target: File) {
    // The target is deleted first, so files removed from the bundled project do not linger.
    target.deleteRecursively()
    for (name in context.assets.list(path).orEmpty()) {
        val child = "$path/$name"
        // An entry with no listed children is copied as a file. Otherwise it is copied recursively
        // into a subfolder of the same name.
        if (context.assets.list(child).isNullOrEmpty()) {
            // The folder is created only when a file is written into it, before its output stream
            // opens.
            target.mkdirs()
            context.assets.open(child).use { input -> File(target, name).outputStream().use { input.copyTo(it) } }
        } else {
            copyAssets(context, child, File(target, name))
        }
    }
}
