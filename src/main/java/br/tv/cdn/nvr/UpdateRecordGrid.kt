/*
 * Replaces the shared GlobalVariables.gridMap with activity.getRecordData for the cameras in cams;
 * cams.element must hold a non-null List.
 */
package br.tv.cdn.nvr

import android.content.Context
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import kotlin.jvm.internal.Ref

internal suspend fun updateRecordGrid(
    activity: MainActivity,
    applicationContext: Context,
    cams: Ref.ObjectRef<Any?>
) {
    GlobalVariables.gridMap =
        activity.getRecordData(applicationContext, cams.element as List<CameraDTO>)
}
