/*
 * Sets up an osmdroid map with a marker at the given coordinates and connects a SearchView to
 * address lookups through the Nominatim service. startMap must run first, because it fills the
 * lateinit fields. It then reverse-geocodes the start point off the main thread, fills the search
 * box, picks a last known device location and installs the query and suggestion listeners. Typing
 * is debounced and handed to AddressSearchRunnable with a box around that location. Clicking a
 * suggestion looks up its coordinates in positionArray, moves the shared marker and the map there,
 * and copies the point into LocationData.
 */
package br.tv.cdn.nvr.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import br.com.francanetrc.nuv.mobile1.R
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.bonuspack.location.GeocoderNominatim
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class OpenStreetMap {

    var geocoder: GeocoderNominatim? = null
    lateinit var mapView: MapView
    /**
     * Keyed by suggestion text, with each value holding latitude and longitude entries; it is read
     * only in onSuggestionClick, so it must be assigned before a suggestion is clicked, because
     * reading an unset lateinit property throws.
     */
    lateinit var positionArray: LinkedHashMap<String, Map<String, Double>>
    lateinit var ctx : Context
    lateinit var autoCompleteTextView: SearchView
    fun startMap(view: View, latitude: Double, longitude: Double, activity: FragmentActivity) {
        ctx = view.context
        // osmdroid settings are loaded from the private OSM preferences before the MapView is
        // touched.
        Configuration.getInstance().load(
            ctx,
            activity.getSharedPreferences("OSM", Context.MODE_PRIVATE)
        )

        // Configuração do MapView
        mapView = view.findViewById<MapView>(R.id.mapView)
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        val startPoint = GeoPoint(latitude, longitude)
        mapView.controller.setCenter(startPoint)
        val marker = Marker(mapView)
        // Sem o drawable, o marcador usa o ícone padrão
        val icon = ContextCompat.getDrawable(ctx, R.drawable.cctv)
        if (icon != null) {
            marker.icon = icon
        } else {
            marker.setDefaultIcon()
        }

        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)

        // Definindo o nível de zoom
        mapView.controller.setZoom(15.0)

        // Adicionando o marcador ao mapa
        mapView.overlays.add(marker)
        marker.position = startPoint
        mapView.invalidate()
        autoCompleteTextView  = view.findViewById(R.id.autocompleteTextView)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBarSearch)

        val locale = Locale.getDefault()
        val geocoder1 = GeocoderNominatim(locale, "NVR App")
        geocoder1.setOptions(false)
        geocoder1.setService("https://nominatim.openstreetmap.org/")
        this.geocoder = geocoder1

        activity.lifecycleScope.launch {
            // This lookup runs on the IO dispatcher, and the rest of the setup waits for it on the
            // main thread. Any exception returns at once, so the hint, location lookup and both
            // listeners below are never set.
            val geocoderResults = try {
                withContext(Dispatchers.IO) { geocoder1.getFromLocation(latitude, longitude, 1) }
            } catch (e: Exception) {
                System.out.print(e)
                return@launch
            }
            autoCompleteTextView.queryHint = ctx.getString(R.string.insert_address)

            if (geocoderResults.isNotEmpty()) {
                val displayName = geocoderResults[0].extras?.getString("display_name", "")
                // Submitting here does not reach the listeners below, because they are installed
                // afterwards; a missing extras bundle gives a null query.
                autoCompleteTextView.setQuery(displayName, true)

            }
            val locationManager =
                ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers: List<String> = locationManager.getProviders(true)
            var bestLocation: Location? = null
            // Providers are tried from last to first, and the first non-null last known location
            // ends the loop; without both fine and coarse permission every provider is skipped and
            // bestLocation stays null.
            for (i in providers.indices.reversed()) {
                // para cada provider, verificamos as permissões de localização
                if (ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // testando permissão acesso localização precisa
                    if (ContextCompat.checkSelfPermission(
                            ctx,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // testando permissão acesso localização aproximada

                        val location: Location? = locationManager.getLastKnownLocation(providers[i])

                        if (location != null) {
                            bestLocation = location
                            break
                        }
                    }
                }
            }

            // If no location is found, the search box is centred on 0,0 rather than on the start
            // point; the offsets below are computed from these values once, when the listener
            // object is built.
            var lat = 0.0
            var lon = 0.0
            bestLocation?.let {
                lat = it.latitude
                lon = it.longitude
            }

            autoCompleteTextView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                private val handler = Handler(Looper.getMainLooper())
                private val delay = 1000L
                // deslocamento de 30 km (raio da Terra em metros) convertido em graus
                var disLat = 3.0e4 / 6371e3 * (180 / Math.PI)
                // For 30 km, 3.0e4 / 6371e3 is about 0.004709 rad, so disLat is about 0.2698
                // degrees; asin(sin(x)) returns x here, and dividing by cos(lat) widens the
                // offset, for example to about 0.2942 degrees at lat -23.5 and 0.2698 at lat 0.
                val disLon = Math.asin(Math.sin(3.0e4 / 6371e3)) / Math.cos(Math.PI / 180 * lat) * (180 / Math.PI)

                // Returning false lets SearchView continue with its default submit handling after
                // the map is shown.
                override fun onQueryTextSubmit(query: String): Boolean {

                    mapView.visibility = View.VISIBLE

                    return false
                }

                // Debounces typing: every change cancels all pending posts on this listener's
                // handler and schedules one AddressSearchRunnable 1000 ms later, so only text left
                // unchanged for a second is passed on, with a box of lat±disLat and lon±disLon.
                override fun onQueryTextChange(newText: String): Boolean {
                    progressBar.visibility = View.VISIBLE
                    handler.removeCallbacksAndMessages(null)

                    handler.postDelayed(
                        AddressSearchRunnable(
                            progressBar,
                            this@OpenStreetMap,
                            newText,
                            lat - disLat,
                            lat + disLat,
                            lon - disLon,
                            lon + disLon,
                            bestLocation),
                        delay
                    )
                    return true
                }
            })
            autoCompleteTextView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
                }

                @SuppressLint("Range")
                override fun onSuggestionClick(position: Int): Boolean {
                    // Quando um item da lista de sugestões é selecionado
                    val cursor = autoCompleteTextView.getSuggestionsAdapter().getItem(position) as Cursor
                    val selection = cursor.getString(cursor.getColumnIndex("address"))


                    // Centralizar o mapa no local selecionado
                    val latitude1 = positionArray[selection]?.get("latitude") ?: 0.0
                    val longitude1 = positionArray[selection]?.get("longitude") ?: 0.0
                    val geoPoint = GeoPoint(latitude1, longitude1)
                    marker.position = geoPoint

                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // Submitting the chosen text runs onQueryTextSubmit, which makes the map
                    // visible.
                    autoCompleteTextView.setQuery(selection, true)

                    mapView.controller.setCenter(geoPoint)
                    mapView.controller.setZoom(15.0)
                    mapView.overlays.add(marker)
                    mapView.invalidate()
                    // Returning true tells SearchView the click was handled, so it skips its own
                    // suggestion handling.
                    LocationData.latitude = latitude1
                    LocationData.longitude = longitude1
                    return true
                }
            })
        }

    }
}
