// Stand-in for osmbonuspack's GeocoderNominatim (the library is served by no registry here): only
// the members the app calls. It asks a Nominatim service over HTTP (JSON format), like the
// library, and returns android.location.Address items with "display_name" in their extras.
package org.osmdroid.bonuspack.location

import android.location.Address
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

class GeocoderNominatim(private val locale: Locale, private val userAgent: String) {
    private var serviceUrl = "https://nominatim.openstreetmap.org/"
    private var polygon = false

    fun setService(serviceUrl: String) {
        this.serviceUrl = serviceUrl
    }

    fun setOptions(polygon: Boolean) {
        this.polygon = polygon
    }

    /** The address at a point (Nominatim "reverse"); empty when the service finds none. */
    @Throws(IOException::class)
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val json = JSONObject(get("reverse?format=json&accept-language=${locale.language}&lat=$latitude&lon=$longitude"))
        return if (json.has("error")) emptyList() else listOf(address(json))
    }

    /** Places matching a text (Nominatim "search"), at most maxResults. */
    @Throws(IOException::class)
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> {
        val q = URLEncoder.encode(locationName, "UTF-8")
        val polygonParam = if (polygon) "&polygon_geojson=1" else ""
        val json = JSONArray(get("search?format=json&accept-language=${locale.language}&addressdetails=1&limit=$maxResults$polygonParam&q=$q"))
        return (0 until json.length()).map { address(json.getJSONObject(it)) }
    }

    /**
     * Only the position and the display_name extra are filled here, so the address lines, country,
     * locality and other Address fields stay empty, unlike the library, which also fills these
     * from Nominatim's address details.
     */
    private fun address(json: JSONObject): Address = Address(locale).apply {
        latitude = json.getString("lat").toDouble()
        longitude = json.getString("lon").toDouble()
        extras = Bundle().apply { putString("display_name", json.optString("display_name")) }
    }

    private fun get(path: String): String {
        val conn = URL(serviceUrl + path).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", userAgent)
        try {
            if (conn.responseCode != 200) throw IOException("Nominatim status ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            conn.disconnect()
        }
    }
}
