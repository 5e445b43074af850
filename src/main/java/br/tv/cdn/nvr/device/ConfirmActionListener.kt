/*
 * Asks the user to confirm a delete and then hands the work to DeleteDeviceClickListener, with the
 * dialog wording and listener codes chosen by mode. Mode 0 serves CameraDetails and mode 1 serves
 * DeviceCamDetails. Every other value, including the secondary constructor's 2, serves
 * DeviceDvrDetails. The captured view, button and progress bar are passed to both dialog buttons.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import br.com.francanetrc.nuv.mobile1.R

/**
 * fragment must match the cast its mode makes; the dialog takes its context from this.view, not
 * from the clicked view.
 */
class ConfirmActionListener(
    private val mode: Int,
    private val view: View,
    private val button: Button,
    private val progressBar: ProgressBar,
    private val fragment: Fragment,
    private val token: String?) : View.OnClickListener {
    constructor(token: String?, device: DeviceDvrDetails, view: View, progressBar: ProgressBar, button: Button
        ) : this(2, view, button, progressBar, device, token)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val cam = fragment as CameraDetails
                // A null token throws here, whereas mode 1 sends an empty string and the remaining
                // mode skips the dialog.
                val mToken = token!!
                val myView = this.view
                val myProgressBar = this.progressBar
                val myButton = this.button
                val alertDialog = AlertDialog.Builder(myView.context)
                // HtmlCompat lets the string resources carry HTML markup.
                alertDialog.setTitle(HtmlCompat.fromHtml(cam.getString(R.string.atention) + "", HtmlCompat.FROM_HTML_MODE_LEGACY))
                alertDialog.setMessage(HtmlCompat.fromHtml(cam.getString(R.string.realy_next), HtmlCompat.FROM_HTML_MODE_LEGACY))
                // The delete codes differ from this listener's mode: mode 0 passes 2, mode 1
                // passes 0 and the device mode passes 1, while DialogActionListener gets 0, 1 and
                // 2 in order.
                alertDialog.setPositiveButton(cam.getString(R.string.ok), DeleteDeviceClickListener(2, myView, myButton, myProgressBar, cam, mToken))
                alertDialog.setNegativeButton(cam.getString(R.string.no), DialogActionListener(myProgressBar, myButton, 0))
                alertDialog.show()
            }
            1 -> {
                val cam = fragment as DeviceCamDetails
                val myView = this.view
                val myProgressBar = this.progressBar
                val myButton = this.button
                val alertDialog = AlertDialog.Builder(myView.context)
                alertDialog.setTitle(HtmlCompat.fromHtml(cam.getString(R.string.atention) + "", HtmlCompat.FROM_HTML_MODE_LEGACY))
                alertDialog.setMessage(HtmlCompat.fromHtml(cam.getString(R.string.realy_next), HtmlCompat.FROM_HTML_MODE_LEGACY))
                alertDialog.setPositiveButton(cam.getString(R.string.ok), DeleteDeviceClickListener(0, myView, myButton, myProgressBar, cam, token.orEmpty()))
                alertDialog.setNegativeButton(cam.getString(R.string.no), DialogActionListener(myProgressBar, myButton, 1))
                alertDialog.show()
            }
            else -> {
                val mDevice = fragment as DeviceDvrDetails
                val mToken = token
                // Without a token no dialog appears and the click has no effect.
                if (mToken != null) {
                    val myView = this.view
                    val myProgressBar = this.progressBar
                    val myButton = this.button
                    val alertDialog = AlertDialog.Builder(myView.context)
                    alertDialog.setTitle(HtmlCompat.fromHtml(mDevice.getString(R.string.atention) + "", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    // The device mode uses delete_next, while both camera modes use realy_next.
                    alertDialog.setMessage(HtmlCompat.fromHtml(mDevice.getString(R.string.delete_next), HtmlCompat.FROM_HTML_MODE_LEGACY))
                    alertDialog.setPositiveButton(mDevice.getString(R.string.ok), DeleteDeviceClickListener(1, myView, myButton, myProgressBar, mDevice, mToken))
                    alertDialog.setNegativeButton(mDevice.getString(R.string.no), DialogActionListener(myProgressBar, myButton, 2))
                    alertDialog.show()
                }
            }
        }
    }
}
