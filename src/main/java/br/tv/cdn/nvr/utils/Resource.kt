/*
 * Holds a Status together with optional data of type T and an optional message.
 */
package br.tv.cdn.nvr.utils

data class Resource<out T>(val status: Status, val data: T?, val message: String?) {

    companion object

}
