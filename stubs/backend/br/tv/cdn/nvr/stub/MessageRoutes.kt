// Backend stand-in (see Backend.kt): the endpoints of the message area.
package br.tv.cdn.nvr.stub

object MessageRoutes {
    fun register() {
    }
}
