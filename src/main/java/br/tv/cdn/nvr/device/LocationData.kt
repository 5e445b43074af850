package br.tv.cdn.nvr.device

/**
 * Process-wide coordinates that stay 0.0 until something assigns them.
 */
object LocationData {
    /*
    Holds the latitude and longitude coordinates
     */
    var latitude = 0.0
    var longitude = 0.0

}
