/*
 * Runs the refresh in two steps inside one coroutineScope, which returns only after its children
 * finish. The mosaic update gets a preference editor and Gson, and cams is the hand-off that the
 * record update reads.
 */
package br.tv.cdn.nvr

import android.content.Context
import androidx.preference.PreferenceManager
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope

/**
 * The background refresh: the mosaic lists first, then the recordings map for their cameras.
 */
class UpdateDataBlock(
    private val activity: MainActivity,
    private val context: Context,
    private val camsUpdated: Ref.ObjectRef<Any>
) {
    suspend operator fun invoke() = coroutineScope {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val token = prefs.getString("token", "") ?: ""
        val cams = Ref.ObjectRef<Any?>()
        launchMosaicUpdate(activity, DeviceService(context), token, cams, prefs.edit(), Gson())
        launchRecordDataUpdate(activity, context.applicationContext, cams)
        // camsUpdated keeps its old value when no cameras were produced.
        cams.element?.let { camsUpdated.element = it }
    }
}
