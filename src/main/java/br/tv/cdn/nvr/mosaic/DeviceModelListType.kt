/*
 * Carries the generic type List<DeviceModelDTO> so Gson can deserialize model arrays.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.device.DeviceModelDTO
import com.google.gson.reflect.TypeToken

class DeviceModelListType : TypeToken<List<DeviceModelDTO>>()
