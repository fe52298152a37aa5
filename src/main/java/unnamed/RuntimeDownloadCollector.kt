/*
 * Receives each DownloadManager event and responds by resyncing PythonDependencyManager's download
 * state.
 */
package unnamed

import com.brimevo.core.download.DownloadManager
import kotlinx.coroutines.flow.FlowCollector

internal object RuntimeDownloadCollector : FlowCollector<DownloadManager.Event> {
    override suspend fun emit(value: DownloadManager.Event) = onDownloadEvent(value)

    /**
     * The event's content is ignored, and every event triggers a full state sync.
     */
    private suspend fun onDownloadEvent(event: DownloadManager.Event) {
        PythonDependencyManager.syncDownloadState()
    }
}
