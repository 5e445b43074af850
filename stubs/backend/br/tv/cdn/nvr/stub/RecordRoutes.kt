// Backend stand-in (see Backend.kt): the endpoints of the record area.
package br.tv.cdn.nvr.stub

object RecordRoutes {
    fun register() {
    }
}
