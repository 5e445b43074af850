/*
 * Models a single user record and turns it into JSON with Jackson, where annotated properties take
 * snake_case keys such as "is_active" or "created_at". Only id is non-nullable, the contact fields
 * are mutable, and the flags and timestamps are fixed once the object is constructed.
 */
package br.tv.cdn.nvr.user

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The JSON key "tribe_id" is read into and written from tribeId.
 */
data class OneUserDTO(
        val id: String,
        var name: String?,
        var email: String?,
        var username: String?,
        var cpf: String?,
        var cep: String?,
        var address: String?,
        @JsonProperty("tribe_id")
        val tribeId: String?,
        @JsonProperty("admin_cam_access")
        val adminCamAccess: Boolean?,
        @JsonProperty("is_adminuser")
        val isAdminUser: Boolean?,
        @JsonProperty("is_active")
        val isActive: Boolean?,
        @JsonProperty("created_at")
        val createdAt: String?,
        @JsonProperty("updated_at")
        val updatedAt: String?
) {
    /**
     * Builds a fresh Kotlin-aware mapper on every call, so no mapper state is shared between
     * calls.
     */
    fun toJson () : String{
        return jacksonObjectMapper().writeValueAsString(this)
    }
}
