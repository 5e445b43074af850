/*
 * Shows a confirmation dialog for removing a device. onCreate reads the device id from the
 * fragment arguments. onCreateDialog then builds an AlertDialog: the remove button goes to
 * DialogActionClickListener with this fragment, and the cancel button goes to
 * DialogButtonListener.
 */
package br.tv.cdn.nvr.device

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import br.com.francanetrc.nuv.mobile1.R

class DeleteDeviceDialogFragment : DialogFragment() {

    var deviceId:Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing arguments throw here; a bundle without the key yields 0.
        deviceId = arguments?.getInt("deviceId")!!
        super.onCreate(savedInstanceState)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(getString(R.string.realy_remove_device))
                .setPositiveButton(getString(R.string.remove),DialogActionClickListener(this, 0))
                .setNegativeButton(getString(R.string.cancel), DialogButtonListener(0))
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")

    }


}
