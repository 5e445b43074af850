// Backend stand-in (see Backend.kt): the endpoints of the device area.
package br.tv.cdn.nvr.stub

object DeviceRoutes {
    fun register() {
    }
}
