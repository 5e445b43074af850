/*
 * Handles the confirm button of a delete dialog, where mode picks the fragment type to cast to.
 * Mode 1 is a DVR device, 0 is a camera device, and any other value is a single camera on
 * CameraDetails. The first two modes hand the work to DeleteDvrDeviceTask or DeleteCamDeviceTask
 * on the IO dispatcher, while the last sends the DELETE itself and handles the result. Every
 * branch shows the progress bar and hides the delete button before any work starts.
 */
package br.tv.cdn.nvr.device

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import br.tv.cdn.nvr.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteDeviceClickListener(val mode: Int, val view: View, val deleteButton: Button, val progressBar: ProgressBar, val fragment: Fragment, val token: String): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when(mode){
            1 -> {
                progressBar.visibility = View.VISIBLE
                deleteButton.visibility = View.GONE
                // The cast throws ClassCastException when mode does not match the fragment's real
                // type, so callers must pair them correctly.
                val fragment = fragment as DeviceDvrDetails
                val lifecycleOwner = fragment
                lifecycleOwner.lifecycleScope.launch(
                    Dispatchers.IO,
                    block = DeleteDvrDeviceTask(fragment, token, view, progressBar, deleteButton)
                )
            }
            0 -> {
                progressBar.visibility = View.VISIBLE
                deleteButton.visibility = View.GONE
                val fragment = fragment as DeviceCamDetails
                val lifecycleOwner = fragment
                lifecycleOwner.lifecycleScope.launch(
                    Dispatchers.IO,
                    block = DeleteCamDeviceTask(fragment, token, view, progressBar, deleteButton)
                )
            }
            else -> {
                progressBar.visibility = View.VISIBLE
                deleteButton.visibility = View.GONE
                // Among the three branches, only this one dismisses the dialog itself.
                dialog.dismiss()
                val fragment = fragment as CameraDetails
                val deviceService: DeviceService = DeviceService(fragment.requireContext())
                var deleted = false
                // The camera must already be set; the !! throws before any request if it is null.
                val id: Int = fragment.camera!!.id
                // The lifecycle scope runs on the main thread, so only the withContext block moves
                // to IO. The view updates after it then run on the main thread, once the request
                // is finished.
                fragment.lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        try {
                            val connection = deviceService.createConnection(token, "/api/nvr-origin/v1/devices/cameras/", id, "DELETE",null)
                            if (
                                connection.responseCode == 200
                            ) {
                                val inputStream = connection.inputStream
                                BufferedReader(InputStreamReader(inputStream)).use {
                                    // deleted becomes true only on a 200 response. Every other status, and any
                                    // exception, leaves it false.
                                    deleted = true
                                    Log.i(
                                        "DeviceService:delCam",
                                        "Status: ${connection.responseCode}"
                                    )
                                }
                            } else if (connection.responseCode == 401 || connection.responseCode == 403) {
                                deviceService.logout()
                            } else {
                                Log.i(
                                    "DeviceService:delCam",
                                    "Status: ${connection.responseCode}"
                                )
                            }
                        } catch (e: java.lang.Exception) {
                            Log.i(
                                "DeviceService:delCam",
                                e.message ?: "Error updating"
                            )
                        }
                    }
                    // The button and progress bar are restored whatever the outcome, before
                    // success or failure is reported.
                    progressBar.visibility = View.GONE
                    deleteButton.visibility = View.VISIBLE
                    if (deleted) {
                        Toast.makeText(view.context, fragment.getString(br.com.francanetrc.nuv.mobile1.R.string.success_deleted), Toast.LENGTH_SHORT).show()
                        // With no parent device, updateData is called and the back stack is
                        // popped. Otherwise updateAndBack gets the activity, context, view and
                        // device to handle what follows.
                        if (fragment.device == null) {
                            val mainActivity = MainActivity()
                            mainActivity.updateData(view.context)
                            fragment.activity?.supportFragmentManager?.popBackStack()
                        } else {
                            val deviceDvrDetails = DeviceDvrDetails()
                            val activity: FragmentActivity? = fragment.activity
                            deviceDvrDetails.updateAndBack(activity, view.context, view, fragment.device)
                        }
                    } else {
                        // Failure feedback goes to the main looper through
                        // DetailsFeedbackRunnable, with 0 as its third argument.
                        Handler(Looper.getMainLooper()).post(DetailsFeedbackRunnable(view, fragment, 0))
                    }
                }
            }
        }

    }

}
