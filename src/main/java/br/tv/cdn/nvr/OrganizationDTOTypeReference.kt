/*
 * Gives Jackson the OrganizationDTO target type that CustomizeService parses responses into.
 */
package br.tv.cdn.nvr

import com.fasterxml.jackson.core.type.TypeReference

class OrganizationDTOTypeReference : TypeReference<OrganizationDTO>()
