package app.ticket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrintServiceDownloader {


    /**
     * The URL is built on the caller's dispatcher; only notifyDownloaded runs on Main.
     */
    private suspend fun executeDownload() {
        val downloadUrl = buildDownloadUrl()
        withContext(Dispatchers.Main) {
            notifyDownloaded(downloadUrl)
        }
    }
}
