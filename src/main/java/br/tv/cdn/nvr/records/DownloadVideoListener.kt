/*
 * Receives FileDownloader callbacks for one video download. Pending and progress scale the
 * progress bar in bytes. Completion copies the downloaded file from outputDir into the device's
 * video collection through a MediaStore row, then opens the share dialog with that row's URI.
 * Completion and error both hide the progress bar and show the action button again.
 */
package br.tv.cdn.nvr.records

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import br.com.francanetrc.nuv.mobile1.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import java.io.File
import java.io.FileOutputStream

@Suppress("PropertyName")
class DownloadVideoListener(
    val progressBar: ProgressBar,
    val outputDir: File,
    val fileName: String,
    val downloader: DownloadVideo,
    val context: Context,
    val actionButton: FloatingActionButton,
    val downloadVideoName: String
) : FileDownloadListener() {
    override fun completed(task: BaseDownloadTask?) {
        // Earlier callbacks set max to the byte total, so this resets the bar to a plain full 100
        // of 100.
        progressBar.max = 100
        progressBar.progress = 100


            val filePath = outputDir.toString()
            // This is only a path wrapped in a Uri; it is turned back into a File when the copy
            // opens its source.
            val videoLocation = Uri.parse("$filePath/$fileName")
            val values = ContentValues()
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/NUV")
            values.put(MediaStore.Video.Media.TITLE, fileName)
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // DATE_ADDED is in seconds, hence the division by 1000, while DATE_TAKEN is in
            // milliseconds.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
            // Keeps the row hidden from other apps while the bytes are written; it is cleared
            // after the copy on Q and later.
            values.put(MediaStore.Video.Media.IS_PENDING, 1)

            val resolver = context.contentResolver

            val collection =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    // Before Q the row names its file in the public Movies/NUV folder instead.
                    values.remove(MediaStore.Video.Media.RELATIVE_PATH)
                    values.remove(MediaStore.Video.Media.IS_PENDING)
                    val movies = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "NUV")
                    movies.mkdirs()
                    values.put(MediaStore.Video.Media.DATA, File(movies, fileName).path)
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }

            // A null result makes the !! below throw inside the try, which ends in the error
            // toast.
            val createdUri = resolver.insert(collection, values)

            try {
                //creates and saves the video inside the gallery
                val parcelFileDescriptor = resolver.openFileDescriptor(createdUri!!, "w")

                val fos = FileOutputStream(parcelFileDescriptor!!.fileDescriptor)
                val fis = context.contentResolver.openInputStream(Uri.fromFile(java.io.File(videoLocation.toString())))
                if (fis != null) {
                    val bytes = ByteArray(8192)
                    var read: Int
                    // Copies in 8 KB chunks until read returns 0 or -1.
                    while (fis.read(bytes).also { read = it } > 0) {
                        fos.write(bytes, 0, read)
                    }

                    fos.close()
                    fis.close()
                    parcelFileDescriptor.close()

                    // Cleared so that the update changes only IS_PENDING.
                    values.clear()
                    values.put(MediaStore.Video.Media.IS_PENDING, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.contentResolver.update(createdUri, values, null, null)
                    // The dialog gets the MediaStore URI, not the downloaded file's path.
                    downloader.showShareDialog(context, createdUri)
                }
            } catch (e: Exception) {
                Toast.makeText(context, "error: ${e.message}", Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        // Reached after success and after a caught exception alike.
        actionButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    override fun warn(task: BaseDownloadTask?) {

    }

    /**
     * Shows the localized error text followed by the video's display name.
     */
    override fun error(task: BaseDownloadTask?, e: Throwable) {
        Toast.makeText(context, context.getString(R.string.error_download_the) + " " + downloadVideoName, Toast.LENGTH_SHORT)
            .show()
        actionButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    override fun blockComplete(task: BaseDownloadTask?) {
    }

    override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
        // Both pending and progress set max before progress, in bytes; for example, 2 MB of 8 MB
        // fills a quarter of the bar.
        progressBar.max = totalBytes
        progressBar.progress = soFarBytes
    }

    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
        progressBar.max = totalBytes
        progressBar.progress = soFarBytes
    }

    override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
    }
}
