/*
 * Looks up places matching the typed text and shows them as dropdown suggestions in the map's
 * search view. run() starts a coroutine on the main thread and moves the blocking geocoder call to
 * the IO dispatcher. It then resumes on the main thread to rebuild openStreetMap.positionArray,
 * which maps each suggestion label to its latitude and longitude. Last, it installs a new
 * cursor-backed adapter that lists the same labels in the same order.
 */
package br.tv.cdn.nvr.device

import android.database.MatrixCursor
import android.location.Address
import android.location.Location
import android.view.View
import android.widget.CursorAdapter
import android.widget.ProgressBar
import android.widget.SimpleCursorAdapter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class AddressSearchRunnable(
    private val loading: ProgressBar,
    private val openStreetMap: OpenStreetMap,
    private val newText: String,
    private val bSouth: Double,
    private val bNorth: Double,
    private val bWest: Double,
    private val bEast: Double,
    private val currentLocation: Location?
) : Runnable {
    /**
     * This touches views, so it must run on the main thread. The geocoding request itself runs on
     * the IO dispatcher.
     */
    override fun run() {
        CoroutineScope(Dispatchers.Main).launch {
            loading.visibility = View.INVISIBLE
            val suggestions = ArrayList<String>()
            try {
                val possibleLocations: List<Address> = withContext(Dispatchers.IO) {
                    openStreetMap.geocoder!!.getFromLocationName(newText, 5)
                }
                // The map is replaced only after the lookup returns, so an IOException leaves both
                // the previous map and the previous adapter in place.
                openStreetMap.positionArray = LinkedHashMap()
                for (location in possibleLocations) {
                    val latitude = location.latitude
                    val longitude = location.longitude
                    // Out-of-box results are dropped only when a current location is known. With
                    // currentLocation null, every result is kept, up to the five requested. For
                    // example, latitude -22.0 against bNorth -23.0 is skipped only in the first
                    // case.
                    if (latitude < bSouth || latitude > bNorth || longitude < bWest || longitude > bEast) {
                        if (currentLocation != null) continue
                    }
                    val suggestion = location.extras.getString("display_name", "")
                    suggestions.add(suggestion)
                    val positionData = mutableMapOf<String, Double>()
                    positionData["latitude"] = location.latitude
                    positionData["longitude"] = location.longitude
                    // Equal labels share one key, so the later result's coordinates win while the
                    // label still appears twice in the list.
                    openStreetMap.positionArray[suggestion] = positionData
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return@launch
            }



            val adapter = SimpleCursorAdapter(
                openStreetMap.ctx,
                android.R.layout.simple_dropdown_item_1line,
                null,
                arrayOf("address"),
                intArrayOf(android.R.id.text1),
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
            )

            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
            openStreetMap.autoCompleteTextView.suggestionsAdapter = adapter
            // CursorAdapter needs an _id column, and the list index fills it, giving ids 0 to 4 at
            // most.
            val suggestionsCursor = MatrixCursor(arrayOf("_id", "address"))
            for ((index, suggestion) in suggestions.withIndex()) {
                suggestionsCursor.addRow(arrayOf(index, suggestion))
            }
            adapter.changeCursor(suggestionsCursor)
        }
    }
}
