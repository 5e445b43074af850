/*
 * Records in resultMap, keyed by camera id, whether fetchRecordsFor found any records for each
 * camera; a null or empty result gives false.
 */
package br.tv.cdn.nvr

import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.records.RecordService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadRecordAvailability(
    cams: List<CameraDTO>?,
    resultMap: MutableMap<Int, Boolean>,
    recordService: RecordService,
    token: String
) {
    // A null camera list leaves resultMap untouched.
    cams?.forEach { cam ->
        val fetched =
            async { fetchRecordsFor(cam, recordService, token) }
        val result = fetched.await()
        resultMap[cam.id] = !(result.isNullOrEmpty())
    }
}
