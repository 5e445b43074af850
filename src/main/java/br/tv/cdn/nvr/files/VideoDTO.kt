/*
 * Holds one MediaStore video: display name, file path, added time and row id.
 */
package br.tv.cdn.nvr.files

data class VideoDTO(
    val name: String,
    val path: String,
    val createdAt: String,
    val id: Long
)
