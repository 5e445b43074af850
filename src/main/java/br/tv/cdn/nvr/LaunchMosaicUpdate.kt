/*
 * Runs refreshMosaicData on the Default dispatcher as a child of the receiver scope and suspends
 * the caller until it finishes, so mosaicCams is set before this returns.
 */
package br.tv.cdn.nvr

import android.content.SharedPreferences
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchMosaicUpdate(
    activity: MainActivity,
    deviceService: DeviceService,
    nvrURL: String,
    mosaicCams: Ref.ObjectRef<Any?>,
    editor: SharedPreferences.Editor,
    gson: Gson
) {
    launch(Dispatchers.Default) {
        refreshMosaicData(activity, deviceService, nvrURL, mosaicCams, editor, gson)
    }.join()
}
