/*
 * Wraps a password for a Gson-serialized request body, defaulting to an empty string.
 */
package br.tv.cdn.nvr.user

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class PassDTO (
        @SerializedName("password")
        val password : String? = ""
){
    fun toJson () : String{
        return Gson().toJson(this)
    }
}
