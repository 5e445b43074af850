/*
 * Holds one user record as read from JSON by Gson, with each field bound to its JSON key by
 * @SerializedName. equals, hashCode and toString are written by hand over the same eleven fields:
 * the ten constructor properties plus tribeID. Two users with equal values therefore hash alike
 * and can be used in sets or as map keys.
 */
package br.tv.cdn.nvr.user

import com.google.gson.annotations.SerializedName

class User (
    @SerializedName("name")
     val name: String?,
    @SerializedName("email")
     val email: String?,
    @SerializedName("id")
     val id: String,

    @SerializedName("is_active")
    var isActive: Boolean?,
    @SerializedName("is_adminuser")
     val isAdminUser: Boolean?,

    @SerializedName("username")
     val username: String,
    @SerializedName("cpf")
     val cpf: String?,
    @SerializedName("cep")
     val cep: String?,
    @SerializedName("address")
     val address: String?,
    @SerializedName("admin_cam_access")
     val adminCamAccess: Boolean?
){

    /**
     * tribeID is not a constructor parameter, so users built in code always carry an empty string
     * here; Gson sets it from "tribe_id" when decoding.
     */
    @SerializedName("tribe_id")
    val tribeID: String = ""

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field's hash, with null counting as 0. For
        // example, if name hashes to 5 and email is null, result is 155 after the email step.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + id.hashCode()
        result = 31 * result + (isActive?.hashCode() ?: 0)
        result = 31 * result + (isAdminUser?.hashCode() ?: 0)
        result = 31 * result + username.hashCode()
        result = 31 * result + (cpf?.hashCode() ?: 0)
        result = 31 * result + (cep?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (adminCamAccess?.hashCode() ?: 0)
        result = 31 * result + tribeID.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is User) return false

        if (name != other.name) return false
        if (email != other.email) return false
        if (id != other.id) return false
        if (isActive != other.isActive) return false
        if (isAdminUser != other.isAdminUser) return false
        if (username != other.username) return false
        if (cpf != other.cpf) return false
        if (cep != other.cep) return false
        if (address != other.address) return false
        if (adminCamAccess != other.adminCamAccess) return false
        if (tribeID != other.tribeID) return false

        return true
    }

    override fun toString(): String {
        return "User(name=$name, email=$email, id=$id, isActive=$isActive, isAdminUser=$isAdminUser, username=$username, cpf=$cpf, cep=$cep, address=$address, adminCamAccess=$adminCamAccess, tribeID=$tribeID)"
    }


}
