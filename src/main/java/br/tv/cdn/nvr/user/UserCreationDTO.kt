/*
 * Holds user-creation request fields for Gson, which maps three booleans to snake_case keys and
 * the other properties to their own names.
 */
package br.tv.cdn.nvr.user

import com.google.gson.annotations.SerializedName

/**
 * Every String property is nullable and mutable, and the Boolean ones cannot be null.
 */
data class UserCreationDTO (
    var name: String?,
    var email: String?,
    @SerializedName("is_active") var isActive: Boolean,
    var username: String?,
    @SerializedName("is_adminuser") var isAdminUser: Boolean,
    var cpf: String?,
    var cep: String?,
    var address: String?,
    @SerializedName("admin_cam_access") var adminCamAccess: Boolean,
    var password: String?)
