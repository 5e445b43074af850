/*
 * Jackson type token for reading JSON into a DeviceCreationResponseDTO.
 */
package br.tv.cdn.nvr.records

import br.tv.cdn.nvr.device.DeviceCreationResponseDTO
import com.fasterxml.jackson.core.type.TypeReference

class DeviceCreationResponseTypeReference : TypeReference<DeviceCreationResponseDTO>() {}
