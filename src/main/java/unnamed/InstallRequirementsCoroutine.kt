/*
 * Runs the Python requirements install while holding PythonDependencyManager's shared install
 * mutex, so concurrent callers take turns.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.sync.withLock
import java.io.File

internal object InstallRequirementsCoroutine {
    suspend fun install(
        context: Context,
        projectDir: File,
        extraEnv: Map<String, String>,
        onOutput: (String) -> Unit
    ): Boolean {
        val mutex = PythonDependencyManager.installMutex
        // withLock releases the mutex even if runInstall throws, and passes its Boolean through.
        return mutex.withLock {
            PythonDependencyManager.runInstall(context, projectDir, extraEnv, onOutput)
        }
    }
}
