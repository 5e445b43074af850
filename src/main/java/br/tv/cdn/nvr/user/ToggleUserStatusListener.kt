/*
 * Reacts to a status switch change by showing the progress dialog, then passing the switch's
 * checked state to UsersFragment.runAdapter together with the token, anchor view and parent
 * layout.
 */
package br.tv.cdn.nvr.user

import android.app.Dialog
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch

class ToggleUserStatusListener(
    private val progressDialog: Dialog,
    private val fragment: UsersFragment,
    private val token: String?,
    private val anchorView: View,
    private val toggleSwitch: Switch,
    private val parentLayout: LinearLayout
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        progressDialog.show()
        // Read from toggleSwitch rather than from the isChecked argument.
        val adapterAction = toggleSwitch.isChecked

        fragment.runAdapter(
            token,
            anchorView,
            adapterAction,
            progressDialog,
            parentLayout
        )
    }
}
