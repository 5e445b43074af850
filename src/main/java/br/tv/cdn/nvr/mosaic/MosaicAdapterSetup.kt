/*
 * Fetches cams, devices, grids and models once through getMosaicData on the Default dispatcher and
 * stores them on the adapter. It then fills the GlobalVariables id lookups and writes each list as
 * Gson JSON under its own preference key. The adapter fields are set first because the lookups and
 * the cached JSON are built from them. With a null editor nothing is cached, but the fields and
 * lookups are still set.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the mosaic data in the background, publishes the model lookups and caches everything in the preferences.
 */
suspend fun MosaicAdapter.setup(
    service: DeviceService,
    editor: SharedPreferences.Editor?,
    gson: Gson,
    originalGrid: ResponseGridDTO?
) {

    // Suspends until the launched job ends, so callers resume only after fields, lookups and
    // preferences are set.
    coroutineScope {
        launch(Dispatchers.Default) {
            val data = getMosaicData(service)

            this@setup.cams = data.cams
            this@setup.devices = data.devices
            this@setup.gridDto = data.grids
            this@setup.models = data.models

            GlobalVariables.apply {
                // associate keeps the last pair per key, so duplicate ids take the later model.
                modelManufacturers = models.associate { it?.id to it?.manufacturerId }.toMutableMap()
                modelNames = models.associate { it?.id to it?.name }.toMutableMap()
            }

            editor?.putString("cams", gson.toJson(cams))
            editor?.putString("devices", gson.toJson(devices))
            // A null grid from the service falls back to originalGrid before being cached.
            if (gridDto == null) {
                gridDto = originalGrid
            }
            editor?.putString("grids", gson.toJson(gridDto))
            editor?.putString("models", gson.toJson(models))
            // One apply at the end writes all four keys together; apply updates the preferences in
            // memory at once and writes to disk in the background.
            editor?.apply()
        }
    }
}
