/*
 * Suspends while passing each DownloadManager event, one at a time, to RuntimeDownloadCollector.
 */
package unnamed

import com.brimevo.core.download.DownloadManager

internal object DownloadSyncJob {
    suspend fun collectEvents() {
        DownloadManager.events.collect(RuntimeDownloadCollector)
    }
}
