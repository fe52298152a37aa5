/*
 * coroutineScope gives the download a scope whose children, including the event sync job, must
 * finish before start returns.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.coroutineScope

internal object PythonRuntimeDownloadStarter {
    suspend fun start(context: Context): Boolean = coroutineScope {
        PythonRuntimeDownloadCoroutine.download(this, context)
    }
}
