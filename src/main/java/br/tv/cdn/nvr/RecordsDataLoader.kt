package br.tv.cdn.nvr

import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.records.RecordService
import br.tv.cdn.nvr.records.RecordsDTO

class RecordsDataLoader(
    private val camera: CameraDTO,
    private val recordService: RecordService,// injetado por construtor
    private val token: String
) {
    /**
     * Uses only the camera's id, and passes the token unchanged.
     */
    suspend fun load(): List<RecordsDTO> {
        return recordService.fetchValidDates(camera.id, token)
    }
}

/** The records of one camera, as RecordDataLoader asks for them. */
internal suspend fun fetchRecordsFor(cam: CameraDTO, recordService: RecordService, token: String): List<RecordsDTO> =
    RecordsDataLoader(cam, recordService, token).load()
