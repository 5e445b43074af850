/*
 * Holds the user-creation reply as Gson reads it, with every property bound to an explicit JSON
 * key, including the snake_case flag names.
 */
package br.tv.cdn.nvr.user

import com.google.gson.annotations.SerializedName

data class UserCreationResponseDTO(
    @SerializedName("email") val email: String,
    @SerializedName("id") val id: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("is_adminuser") val isAdminuser: Boolean,
    @SerializedName("username") val username: String
)
