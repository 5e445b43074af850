/*
 * Runs updateRecordGrid on the Default dispatcher inside the receiver scope and joins it, so
 * GlobalVariables.gridMap is replaced before the caller resumes.
 */
package br.tv.cdn.nvr

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchRecordDataUpdate(
    activity: MainActivity,
    applicationContext: Context,
    cams: Ref.ObjectRef<Any?>
) {
    launch(Dispatchers.Default) {
        updateRecordGrid(activity, applicationContext, cams)
    }.join()
}
