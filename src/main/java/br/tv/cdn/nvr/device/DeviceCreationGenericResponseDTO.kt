/*
 * Holds a device record whose fields are all nullable; getId returns the id as a non-null Int.
 */
package br.tv.cdn.nvr.device

data class DeviceCreationGenericResponseDTO(
    val name: String?,
    val dDns: String?,
    val host: String?,
    val hostV6: String?,
    val port: Int?,
    val user: String?,
    val longitude: Int?,
    val latitude: Int?,
    val modelId: Int?,
    val isActive: Boolean?,
    val id: Int?,
    val ownerTribeId: Int?,
    val createdAt: String?,
    val updatedAt: String?,

) {
    /**
     * Throws NullPointerException when id is null.
     */
    fun getId(): Int {
        return id!!
    }
}
