/*
 * Carries the generic type List<DeviceDTO> so Gson can deserialize device arrays.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceDTO
import com.google.gson.reflect.TypeToken

class DeviceListType : TypeToken<List<DeviceDTO>>()
