package app.highlight

import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import dralara.instastorysave.ig.R

/**
 * The constructor's arguments are kept in a Bundle, so a fragment recreated by the system after a
 * configuration change or process death gets them back.
 */
class RepostDialog() : DialogFragment() {

    constructor(isImage: Boolean, url: String, usedForDialog: String) : this() {
        arguments = Bundle().apply {
            putBoolean("isImage", isImage)
            putString("url", url)
            putString("usedForDialog", usedForDialog)
        }
    }

    val isImage: Boolean get() = arguments!!.getBoolean("isImage")
    val url: String get() = arguments!!.getString("url")!!
    val usedForDialog: String get() = arguments!!.getString("usedForDialog")!!

    /**
     * Stays empty until Save is tapped; Repost treats empty as "not saved yet" and tells the user
     * to follow the steps first. Kept in the arguments too, so a re-created dialog still has it.
     */
    var fileName: String
        get() = arguments!!.getString("fileName", "")
        set(value) = arguments!!.putString("fileName", value)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_repost, container, false)

        view.findViewById<Button>(R.id.btnSave)?.let {
            it.setOnClickListener {view1: View? ->
                fileName = ("Repost_" + SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date()) + if (isImage) ".jpg" else ".mp4")
                // The caller's simple class name picks the download folder; Repost below must
                // pick it the same way or it will look in the wrong folder.
                if (usedForDialog == HighlightDetailDialog::class.java.simpleName) {
                    downloadRepost(activity!!.applicationContext, url, fileName, "HighlightSaverIGRepost")
                }
                else {
                    downloadRepost(activity!!.applicationContext, url, fileName, "StorySaverIGRepost")
                }

                Toast.makeText(activity!!.applicationContext, getString(R.string.wait_download_finish), Toast.LENGTH_SHORT).show()

            }
        }

        view.findViewById<Button>(R.id.btnRepost)?.let {
            it.setOnClickListener {view1: View? ->
                if (fileName == "") {
                    Toast.makeText(activity!!.applicationContext, getString(R.string.follow_steps), Toast.LENGTH_SHORT).show()
                }
                else {
                    val directoryName = if (usedForDialog == HighlightDetailDialog::class.java.simpleName) "HighlightSaverIGRepost" else "StorySaverIGRepost"
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), directoryName)
                    dir.mkdirs()
                    val file = File(dir, fileName)
                    // The download is asynchronous, so the file can be missing right after Save;
                    // the user is asked to wait and try again.
                    if (!file.exists()) {
                        Toast.makeText(activity!!.applicationContext, getString(R.string.wait_download_try_again), Toast.LENGTH_LONG).show()
                    }
                    else {
                        val type = if (isImage) "image/*" else "video/*"
                        val sendIntent = Intent(Intent.ACTION_SEND)
                        sendIntent.type = type
                        // A content URI with a read grant, since Android 7 refuses to hand on a file URI.
                        val photoURI = FileProvider.getUriForFile(activity!!.applicationContext, activity!!.packageName + ".fileprovider", file)
                        sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        val chooserIntent = Intent.createChooser(sendIntent, getString(R.string.repost_to))
                        startActivity(chooserIntent)
                    }

                }

            }
        }

        return view
    }

    // Queues the file in the system DownloadManager under Downloads/<folderName>/<fileName>.
    private fun downloadRepost(context: Context, linkUrl: String, fileName: String, folderName: String) {
        // Creates the folder before the request is queued so the DownloadManager has a destination
        // directory to write into.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName).mkdirs()
        val request = DownloadManager.Request(Uri.parse(linkUrl))
        request.setTitle("$fileName - StorySaverIG")
        request.setDescription("Download $fileName")
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Must match the directory and name the Repost button checks, otherwise a finished
        // download is never found.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$folderName/$fileName")
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog=super.onCreateDialog(savedInstanceState)
        // Requested before the dialog is shown, so the window has no title bar above the inflated
        // layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog

    }
    companion object {
        fun newInstance(isImage: Boolean, url: String, usedForDialog: String): RepostDialog {
            return RepostDialog(isImage, url, usedForDialog)
        }
    }
}
