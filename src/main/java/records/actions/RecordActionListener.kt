/*
 * Handles clicks on a recording, chosen by action. WHATS_ACTION sends the clip with
 * ACTION_SEND_MULTIPLE, and OPEN_ACTION opens it with ACTION_VIEW. Both of these use the uri from
 * shared() and grant read permission on it. Any other action value treats uri's path as a file: it
 * builds a delete confirmation if the file exists, or a not-found notice if it does not.
 */
package records.actions

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogActionListener
import br.tv.cdn.nvr.device.DialogButtonListener
import br.tv.cdn.nvr.files.FilesAdapter
import java.io.File
import java.util.ArrayList

/**
 * view supplies the context used to start activities, read strings and build dialogs.
 */
class RecordActionListener(val uri: Uri, val view: View, val action: Int) : View.OnClickListener {
    companion object {
        const val WHATS_ACTION = 0
        const val OPEN_ACTION = 1
    }

    /** What other apps can open: the clip's MediaStore uri when uri is a bare file path. */
    private fun shared(): Uri {
        // A uri with a scheme is returned unchanged; only scheme-less paths are looked up.
        if (uri.scheme != null) return uri
        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // Matches the row whose DATA column equals the path exactly. use closes the cursor, and a
        // null cursor or no match falls through to the original uri.
        view.context.contentResolver.query(videos, arrayOf(MediaStore.Video.Media._ID), "${MediaStore.Video.Media.DATA}=?", arrayOf(uri.path), null)?.use {
            if (it.moveToFirst()) return ContentUris.withAppendedId(videos, it.getLong(0))
        }
        return uri
    }
    override fun onClick(v: View?) {
        when(action){
            WHATS_ACTION -> {
                FilesAdapter.MyViewHolder.defaultType.also {
                    val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    // A one-item list, because EXTRA_STREAM for ACTION_SEND_MULTIPLE takes an
                    // ArrayList of uris.
                    val imageUris = ArrayList<Uri>()
                    imageUris.add(shared())
                    shareIntent.type = "video/*"
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this.view.context.startActivity(shareIntent)
                }
            }
            OPEN_ACTION -> {
                FilesAdapter.MyViewHolder.defaultType.also {
                    val viewIntent = Intent(Intent.ACTION_VIEW)
                    viewIntent.setDataAndType(shared(), "video/*")
                    // NEW_TASK lets the viewer start even when view's context is not an Activity.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this.view.context.startActivity(viewIntent, null)
                }
            }
            else -> {
                FilesAdapter.MyViewHolder.defaultType.also {
                    val uriPath = uri.path
                    // recordFile stays null when uri has no path, and then no dialog is shown.
                    var recordFile : File? = null
                    if (uriPath !=null) {
                        recordFile = File(uriPath)
                    }
                    AlertDialog.Builder(this.view.context)
                        .also { deleteDialog ->

                            recordFile?.also {
                                // An existing file gets yes/no buttons; the yes listener receives
                                // the file itself. A missing file only gets an OK notice.
                                if (it.exists()) {
                                    deleteDialog.setTitle(this.view.context.getString(R.string.atention))
                                        .setMessage(this.view.context.getString(R.string.realy_delete_first_record))
                                        .setPositiveButton(
                                            this.view.context.getString(R.string.yes),
                                            DialogActionListener(it, this.view, 4)
                                        )
                                        .setNegativeButton(
                                            this.view.context.getString(R.string.no),
                                            DialogButtonListener(4)
                                        )

                                } else {
                                    deleteDialog.setTitle(this.view.context.getString(R.string.atention))
                                        .setMessage(this.view.context.getString(R.string.not_found_record))
                                        .setPositiveButton(
                                            this.view.context.getString(R.string.ok),
                                            DialogButtonListener(5)
                                        )
                                }
                                // Reached for both the exists and missing cases, but only when
                                // recordFile is non-null.
                                deleteDialog.show()
                            }
                        }
                }
            }
        }
    }
}
