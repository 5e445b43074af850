/*
 * Carries a user's active flag, which Gson serializes under the "is_active" key.
 */
package br.tv.cdn.nvr.user

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class StatusDTO (
        @SerializedName("is_active")
        val isActive :Boolean
){
    fun toJson () : String{
        return Gson().toJson(this)
    }
}
