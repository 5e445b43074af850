// Backend stand-in (see Backend.kt): the endpoints of the mosaic area.
package br.tv.cdn.nvr.stub

object MosaicRoutes {
    fun register() {
    }
}
