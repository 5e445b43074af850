/*
 * Captures List<DeviceModelDTO> as a Gson type so list elements keep their type.
 */
package br.tv.cdn.nvr.device

import com.google.gson.reflect.TypeToken

class ModelListTypeToken : TypeToken<List<DeviceModelDTO>>() {
}
