/*
 * Handles a dialog button press, with actionId choosing the effect; the pressed button's index is
 * not consulted. Ids 0 to 3 hide the ProgressBar in target and show the Button passed as view
 * again, 3 also dismissing the dialog. Any other id treats target as a File and deletes it: on
 * success a new FilesDevice replaces the nav container content with a back-stack entry, on failure
 * a toast appears.
 */
package br.tv.cdn.nvr.device

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.files.FilesDevice
import java.io.File

class DialogActionListener(val target: Any?, val view: View, val actionId: Int): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(actionId) {
            0 -> {
                val progressBar = target as ProgressBar
                // The local view shadows the property; the cast requires a Button.
                val view = view as Button
                progressBar.visibility = View.GONE
                view.visibility = View.VISIBLE
            }
            1 -> {
                val progressBar = target as ProgressBar
                val view = view as Button
                progressBar.visibility = View.GONE
                view.visibility = View.VISIBLE
            }
            2 -> {
                val progressBar = target as ProgressBar
                val view = view as Button
                progressBar.visibility = View.GONE
                view.visibility = View.VISIBLE
            }
            3 -> {
                val progressBar = target as ProgressBar
                val view = view as Button
                progressBar.visibility = View.GONE
                view.visibility = View.VISIBLE
                // Of the first four ids, only 3 dismisses the dialog here.
                dialog?.dismiss()
            }
            else -> {
                val file = target as File

                // Dismissing before the delete closes the dialog even when deletion fails or
                // throws.
                dialog?.dismiss()
                try {
                    // delete() reports failure by returning false, which leads to the toast;
                    // exceptions such as SecurityException go to the catch instead.
                    if (file.absoluteFile.delete()) {
                        val myContext = view.context
                        // The cast requires view.context to be an AppCompatActivity.
                        myContext
                            .let {
                                it as AppCompatActivity
                                val transaction = it.supportFragmentManager.beginTransaction()
                                transaction.replace(R.id.nav_container, FilesDevice(), null)
                                transaction.addToBackStack(null)
                                transaction.commit()
                            }
                    } else {
                        Toast.makeText(view.context, R.string.error_delete_record, Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch(e: Exception) {
                    // print writes to standard output, which Android routes to logcat.
                    print(e)
                }
            }
        }
    }
}
