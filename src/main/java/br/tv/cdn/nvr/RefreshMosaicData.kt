/*
 * Fetches mosaic data via activity.getMosaicData, shares its camera list through mosaicCams and
 * caches every response section as JSON in SharedPreferences.
 */
package br.tv.cdn.nvr

import android.content.SharedPreferences
import br.tv.cdn.nvr.auth.LoginFragment
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import kotlin.jvm.internal.Ref

internal suspend fun refreshMosaicData(
    activity: MainActivity,
    deviceService: DeviceService,
    nvrURL: String,
    mosaicCams: Ref.ObjectRef<Any?>,
    editor: SharedPreferences.Editor,
    gson: Gson
) {
    val response = activity.getMosaicData(deviceService, nvrURL)
    // Null grids opens the login screen, yet the response is still stored below.
    if (response.grids == null) {
        activity.showFragment(LoginFragment())
    }
    mosaicCams.element = response.cams
    // Each section goes under its own key; apply() writes in the background, so storage may finish
    // after this returns.
    editor.putString("cams", gson.toJson(response.cams))
        .putString("devices", gson.toJson(response.devices))
        .putString("grids", gson.toJson(response.grids))
        .putString("models", gson.toJson(response.models))
        .putString("manufactures", gson.toJson(response.manufactures))
        .putString("subscriptionsTribe", gson.toJson(response.subscriptionsTribe))
        .putString("subscriptions", gson.toJson(response.subscriptions))
        .apply()
}
