/*
 * Carries the generic type List<CameraDTO> so Gson can deserialize camera arrays.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.CameraDTO
import com.google.gson.reflect.TypeToken

class CameraListType : TypeToken<List<CameraDTO>>()
