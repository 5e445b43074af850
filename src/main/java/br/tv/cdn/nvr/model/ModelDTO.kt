/*
 * Carries one model's id, manufacturer and type as strings.
 */
package br.tv.cdn.nvr.model

data class ModelDTO(val id: String, val manufacturer: String, val type: String)
