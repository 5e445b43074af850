/*
 * coroutineScope waits for the Default-dispatcher job, so the caller resumes only after
 * GlobalVariables.gridMap holds activity.getRecordData's result for this adapter's cams, and any
 * exception in the job is rethrown to the caller.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the record data for the current cameras in the background and publishes it globally.
 */
suspend fun MosaicAdapter.updateGridMap(activity: MainActivity) {
    coroutineScope {
        launch(Dispatchers.Default) {
            GlobalVariables.apply {
                // Throws NullPointerException if context is null or getRecordData returns null.
                gridMap = context?.let { activity.getRecordData(it, this@updateGridMap.cams) }!!
            }
        }
    }
}
