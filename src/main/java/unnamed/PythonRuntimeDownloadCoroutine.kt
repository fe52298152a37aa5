/*
 * Makes the Python runtime and musl linker available, downloading whichever is missing from
 * mirrors chosen by MirrorPreferences. It then verifies the runtime and marks
 * PythonDependencyManager ready. A child coroutine in the caller's scope keeps the download state
 * in sync with DownloadManager events during the call, and finally cancels it on every exit. Any
 * exception is logged and reported, and the result is false.
 */
package unnamed

import android.content.Context
import com.brimevo.core.download.DependencyDownloadNotification
import com.brimevo.core.download.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object PythonRuntimeDownloadCoroutine {
    suspend fun download(scope: CoroutineScope, context: Context): Boolean {
        // Started before the try so that finally can cancel it on every return path.
        val syncJob = scope.launch {
            DownloadSyncJob.collectEvents()
        }

        return try {
            // Clears any earlier cancel request and resets the shared state, so a new attempt
            // starts from Preparing.
            PythonDependencyManager.cancelRequested.set(false)
            PythonDependencyManager.downloadState.value = PythonDependencyManager.DownloadState.Preparing
            DependencyDownloadNotification.createChannel(context)
            DownloadManager.reset()

            val pythonReady = PythonDependencyManager.findPythonBinary(context) != null
            val muslReady = PythonDependencyManager.findMuslLinker(context) != null
            // When both are already present, the runtime is only prepared and marked ready, with
            // no download or verification.
            if (pythonReady && muslReady) {
                PythonDependencyManager.prepareRuntime(context)
                PythonDependencyManager.markReady()
                return true
            }

            val abi = PythonDependencyManager.detectAbi()
            val preferChinaMirror = MirrorPreferences.shouldUseChinaMirror(context)
            val mirror = PythonDependencyManager.RuntimeMirror(
                PythonDependencyManager.pythonMirrorUrls(abi, preferChinaMirror),
                PythonDependencyManager.muslMirrorUrls(abi, preferChinaMirror)
            )

            // When Python is missing only the Python download runs; otherwise only the musl linker is fetched
            val downloaded = if (!pythonReady) {
                PythonDependencyManager.downloadPython(context, mirror, abi)
            } else if (muslReady) {
                true
            } else {
                val muslUrls = mirror.muslUrls
                // An ABI with no musl mirror URLs fails here instead of attempting an empty
                // download.
                if (muslUrls.isEmpty()) {
                    PythonDependencyManager.reportError(String.format(Strings.muslUnsupportedAbi, abi))
                    false
                } else {
                    PythonDependencyManager.downloadState.value =
                        PythonDependencyManager.DownloadState.Downloading("musl linker")
                    PythonDependencyManager.downloadMusl(context, muslUrls, abi)
                }
            }
            if (!downloaded) {
                return false
            }

            // Verification runs after either download path and before markReady.
            if (!PythonDependencyManager.verifyRuntime(context)) {
                PythonDependencyManager.reportError(Strings.pythonRuntimeVerifyFailed)
                return false
            }
            PythonDependencyManager.markReady()
            AppLogger.i("PythonDependencyManager", "Python runtime download complete")
            true
        } catch (e: Exception) {
            AppLogger.e("PythonDependencyManager", "Downloading Python runtimefailed", e)
            PythonDependencyManager.reportError(e.message ?: Strings.unknownError)
            false
        } finally {
            syncJob.cancel()
        }
    }
}
