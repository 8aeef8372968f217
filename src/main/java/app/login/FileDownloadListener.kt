package app.login

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.telmevio.ilearn263.olevel.MainActivity
import java.io.File

class FileDownloadListener(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Check storage permission; from Android 10 on it is never granted and downloads need none
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Nothing here retries the download once the permission answer comes back.
            activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            try {
                // A null url throws at this assertion and is caught by the outer catch, which
                // shows the error toast.
                if (url!!.startsWith("file:///")) {
                    // Handle local file
                    try {
                        val assetPath = url.replace("file:///android_asset/", "")
                        val inputStream = activity.assets.open(assetPath)
                        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                        val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS)
                        val outputFile = File(downloadsDir, fileName)

                        // Both streams are closed by use even when the copy throws.
                        inputStream.use {
                            outputFile.outputStream().use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }

                        // Make file visible in Downloads
                        MediaScannerConnection.scanFile(
                            activity.applicationContext,
                            arrayOf(outputFile.absolutePath),
                            arrayOf(mimetype),
                            null
                        )

                        Toast.makeText(activity.applicationContext, "File downloaded successfully to Downloads folder", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(activity.applicationContext, "Error downloading local file: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Handle remote file
                    val request = DownloadManager.Request(android.net.Uri.parse(url)).apply {
                        setMimeType(mimetype)
                        addRequestHeader("User-Agent", userAgent)
                        setDescription("Downloading file...")
                        // The title and the destination name come from the same guess on the same
                        // inputs, so they match.
                        setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(
                            android.os.Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, contentDisposition, mimetype)
                        )
                    }
                    val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val downloadId = downloadManager.enqueue(request)
                    // The receiver gets the download id so it can pick out this download among all
                    // completion broadcasts. It is registered on the application context as not
                    // exported.
                    val receiver = DownloadCompleteReceiver(downloadId, downloadManager, activity, mimetype)
                    ContextCompat.registerReceiver(
                        activity.applicationContext,
                        receiver,
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                    Toast.makeText(activity.applicationContext, "Downloading file...", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity.applicationContext, "Error downloading file: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
