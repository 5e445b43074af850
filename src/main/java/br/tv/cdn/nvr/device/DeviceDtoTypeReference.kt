/*
 * A Jackson type reference that lets DeviceDTO be read through calls taking a TypeReference.
 */
package br.tv.cdn.nvr.device

import com.fasterxml.jackson.core.type.TypeReference

class DeviceDtoTypeReference : TypeReference<DeviceDTO>() {
}
