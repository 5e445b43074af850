/*
 * Wraps the fragment's data load as a suspend callable that returns doLoadData's Boolean result
 * for the given view and dialog.
 */
package br.tv.cdn.nvr.device

import android.app.Dialog
import android.view.View

class CreateUpdateDeviceMainAction(
    private val fragment: CreateUpdateDevice,
    private val rootView: View,
    private val loadingDialog: Dialog
) {
    suspend operator fun invoke(): Boolean {
        return fragment.doLoadData(rootView, loadingDialog)
    }
}
