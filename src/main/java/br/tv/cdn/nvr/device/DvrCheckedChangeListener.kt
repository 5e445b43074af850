/*
 * Reacts to the DVR switch by starting DvrCheckedChangeTask on the IO dispatcher in the
 * DeviceDvrDetails lifecycle scope. It passes along the new checked state, the shared item list,
 * the view, the layout and the progress bar. The listener changes no UI itself.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DvrCheckedChangeListener(val dvrDetails: DeviceDvrDetails, val itemList: MutableList<DeviceDTO?>, val view: View, val layout: LinearLayout, val progressBar: ProgressBar) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        dvrDetails.lifecycleScope.launch(
            Dispatchers.IO,
            block = DvrCheckedChangeTask(isChecked, itemList, dvrDetails, view, layout, progressBar)
        )
    }
}
