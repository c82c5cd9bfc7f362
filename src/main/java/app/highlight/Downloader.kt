/*
 * Queues media downloads with Android's DownloadManager. Each enqueue method first ensures its
 * subfolder exists under the public Downloads directory, then builds a request that saves fileName
 * into that subfolder and keeps a notification after completion. The call returns as soon as the
 * request is queued, while the system service performs the transfer.
 */
package app.highlight

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File

object Downloader {
    fun enqueueStoryDownload(context: Context, linkUrl: String, fileName: String) {
        // Called only to create the folder, and its returned File is ignored.
        getDownloadFolder(Environment.DIRECTORY_DOWNLOADS, "StorySaverIG")

        val request = DownloadManager.Request(Uri.parse(linkUrl))
        request.setTitle("$fileName - StorySaverIG")
        request.setDescription("Download $fileName")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "StorySaverIG/$fileName")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is discarded, so this code cannot track or cancel the download.
        manager.enqueue(request)
    }

    fun enqueueHighlightDownload(context: Context, linkUrl: String, fileName: String) {
        getDownloadFolder(Environment.DIRECTORY_DOWNLOADS, "HighlightSaverIG")

        val request = DownloadManager.Request(Uri.parse(linkUrl))
        request.setTitle("$fileName - StorySaverIG")
        request.setDescription("Download $fileName")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "HighlightSaverIG/$fileName")
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    fun getDownloadFolder(root: String, subFolder: String): File {
        val file = File(Environment.getExternalStoragePublicDirectory(root), subFolder)
        // The result of mkdirs is not checked, so the File is returned whether the folder was
        // created, already existed, or could not be made.
        file.mkdirs()
        return file
    }
}
