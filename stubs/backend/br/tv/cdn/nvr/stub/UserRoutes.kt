// Backend stand-in (see Backend.kt): the endpoints of the user area.
package br.tv.cdn.nvr.stub

object UserRoutes {
    fun register() {
    }
}
