/*
 * Handles the positive action of several dialogs, where mode decides both the action and the type
 * the view argument is cast to. Mode 0 sends a DELETE for the device id held by
 * DeleteDeviceDialogFragment, and mode 1 closes the clicked dialog and the Dialog passed in. Mode
 * 2 signs out by clearing preferences and restarting MainActivity, and any other value opens
 * MosaicAdapter from a CropAlert. The parameter is typed View.OnCreateContextMenuListener, which
 * both fragments and dialogs implement, so one listener can wrap either.
 */
package br.tv.cdn.nvr.device

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.cropalert.CropAlert
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.profile.ProfileDialogFragment
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogActionClickListener(val view: View.OnCreateContextMenuListener, val mode: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when(mode) {
            0 -> {
                val parentFragment = view as DeleteDeviceDialogFragment
                val context = parentFragment.requireContext()
                val deviceService: DeviceService = DeviceService(context)
                val id: Int = parentFragment.deviceId
                // The request runs on the IO dispatcher, off the main thread, and is not tied to the
                // dialog, which closes with this click.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val urlPath = "https://nvr.example/api/nvr-edge/v1/device/${id}"
                        val url = URL(urlPath)
                        val connection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "DELETE"
                        connection.setRequestProperty("Content-Type", "application/json")
                        val responseCode = connection.responseCode
                        // Only the status code decides the branch: 200 is logged, 401 or 403
                        // triggers logout, and any other code is logged with its value.
                        if (responseCode == 200) {
                            val inputStream = connection.inputStream
                            BufferedReader(InputStreamReader(inputStream)).use {
                                Log.i(
                                    "DeviceService:remove",
                                    "Created"
                                )
                            }
                        } else if (responseCode == 401 || responseCode == 403) {
                            deviceService.logout()
                        } else {
                            Log.i(
                                "DeviceService:remove",
                                "Status: ${connection.responseCode}"
                            )
                        }
                    } catch (e: Exception) {
                        // Any exception here is logged and then dropped, so the coroutine ends
                        // quietly.
                        Log.i("DeviceService:remove", "Error updating")
                    }
                }
            }
            1 -> {
                dialog.dismiss()
                // Closes the clicked dialog and also the Dialog that was passed in as view.
                val parent: Dialog? = view as Dialog?
                parent?.dismiss()
            }
            2 -> {
                val parentFragment = view as ProfileDialogFragment
                try {
                    // Clear shared preferences
                    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(parentFragment.requireContext())
                    // logoUrl is read before clear() and written back afterwards, so it is the
                    // only preference that survives the sign-out.
                    val logoUrl = sharedPreferences.getString("logoUrl", "")
                    sharedPreferences.edit().clear().apply()
                    val editor = sharedPreferences.edit()
                    editor.putString("logoUrl", logoUrl)
                    editor.apply()
                    // Redirect to new activity and finish this one
                    val intent = Intent(parentFragment.context, MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task and
                    // removes every activity of the current one, so Back cannot return to the
                    // signed-in screens.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    parentFragment.startActivity(intent)
                } catch (e: Exception) {
                    println(e)
                }
            }
            else -> {
                val parentFragment = view as CropAlert
                val ft = parentFragment.parentFragmentManager.beginTransaction()
                // The mosaic replaces nav_container and the transaction goes on the back stack, so
                // Back returns to the crop screen.
                ft.replace(R.id.nav_container,  MosaicAdapter())
                ft.addToBackStack(null)
                ft.commit()
            }
        }
    }

}
