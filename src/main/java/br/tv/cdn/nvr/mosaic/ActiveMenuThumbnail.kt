/*
 * Sends a PUT with a bearer token and an empty body to one camera's thumbnail endpoint, and counts
 * only status 200 as a capture. Errors are caught and printed, so the main-thread step that
 * dismisses the dialog and shows the toast always runs. The network part runs on the caller's
 * dispatcher.
 */
package br.tv.cdn.nvr.mosaic

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.Toast
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.CameraDTO
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Asks the server to capture a thumbnail of the camera, then reports the result on the main thread
suspend fun requestThumbnail(
    token: String,
    camera: CameraDTO,
    dialog: Dialog,
    view: View
) {
    val cameraId = camera.id
    // Stays false on any exception or non-200 status.
    var sucessCapture = false
    try {
        val url =
            URL("https://cameras.example/api/nvr-origin/v1/devices/cameras/thumbnail/$cameraId")

        val httpURLConnection = url.openConnection() as HttpURLConnection
        httpURLConnection.requestMethod = "PUT"
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Authorization", "Bearer $token")
        httpURLConnection.doOutput = true
        // Nothing is written before the flush, so the request body is empty.
        val outputStreamWriter = OutputStreamWriter(httpURLConnection.outputStream)

        outputStreamWriter.flush()
        if (httpURLConnection.responseCode == 200) {
            // The reader is opened and closed unread; success is marked once the input stream
            // opens without throwing.
            BufferedReader(InputStreamReader(httpURLConnection.inputStream)).use {
                sucessCapture = true
            }
        } else {
            Log.i("DeviceService:create", "Status: " + httpURLConnection.responseCode)
        }
    } catch (e: Exception) {
        println(e)
    }
    // The dialog and the toast are handled on the main thread.
    withContext(Dispatchers.Main) {
        dialog.dismiss()
        Toast.makeText(
            view.context,
            view.context.getString(
                if (sucessCapture)
                    R.string.capture_frame
                else
                    R.string.error_capture_frame
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}
