/*
 * Shows a one-button alert titled with the crop error string, whose button is handled by
 * DialogActionClickListener built with this fragment and 3. Before building it, onCreateDialog
 * reads the stored token and fetches all devices.
 */
package br.tv.cdn.nvr.cropalert

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.device.DialogActionClickListener

class CropAlert: DialogFragment() {

    /**
     * This throws before super.onCreate when no arguments bundle was set. A bundle without gridId
     * still passes, because getInt then returns 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // the "gridId" argument is required
        arguments?.getInt("gridId")!!
        super.onCreate(savedInstanceState)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val deviceService = DeviceService(requireContext())
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = preferences.getString("token", "")!!
        val devices = deviceService.all(token)

        var clickListener = DialogActionClickListener(this, 3)

        // A detached fragment gets an IllegalStateException instead of a dialog.
        return activity?.let {
            AlertDialog.Builder(it).setTitle(getString(R.string.error_crop))
                .setPositiveButton(getString(R.string.back_to_cams), clickListener)
                .create()

        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
