/*
 * Displays notifications fetched over HTTP. onCreateView inflates the layout, hides the
 * empty-state text and starts an IO coroutine. The coroutine GETs the notifications endpoint and
 * parses a 200 response body as a NotificationDTO list, or else logs the status or exception. It
 * then switches to the main thread to hide the progress bar and show either the empty-state text
 * or a RecyclerView backed by a NotificationAdapter. onResume sets the action bar title through
 * MainActivity.
 */
package br.tv.cdn.nvr.notification

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.notifications, container, false)
        val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar2)
        val tvNoContent = rootView.findViewById<TextView>(R.id.tvNoContent)
        tvNoContent.visibility = View.GONE
        // lifecycleScope cancels this coroutine if the fragment is destroyed; the view is returned
        // before the fetch finishes.
        lifecycleScope.launch(Dispatchers.IO){
            // Starts empty, so any failure or non-200 status falls through to the empty-state
            // text.
            var items: List<NotificationDTO> = listOf()
            try {
                val endpoint = "/api/notifications"
                val url = URL("https://nvr.service.example${endpoint}")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Content-Type", "application/json")
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    // use closes the reader even if reading or parsing throws.
                    reader.use {
                        var inputLine: String?
                        val response = StringBuffer()
                        inputLine = reader.readLine()
                        while (inputLine != null) {
                            // readLine strips line breaks, which JSON does not need between
                            // tokens.
                            response.append(inputLine)
                            inputLine = reader.readLine()
                        }
                        val objectMap = jacksonObjectMapper()
                        items = objectMap.readValue(response.toString(), NotificationDTOListType())
                        Log.i("NotificationService:all", "Status: $responseCode")
                    }
                } else {
                    Log.i("NotificationService:all", "Status: $responseCode")
                }
            } catch (e: Exception) {
                // Network or parse errors leave items empty; a null message is logged as "null".
                Log.i("NotificationService:all", e.message.toString())
            }
            // Views may only be touched on the main thread, hence the switch.
            withContext(Dispatchers.Main){
                progressBar.visibility = View.GONE
                if (items.isEmpty()){
                    tvNoContent.visibility = View.VISIBLE
                } else {
                    val recyclerView= rootView.findViewById<RecyclerView>(R.id.notifications_recycler_view)

                    val context = recyclerView.context
                    val linearLayoutManager = LinearLayoutManager(context)
                    val recyclerViewAdapter = NotificationAdapter(items, parentFragmentManager)

                    recyclerView.layoutManager = linearLayoutManager
                    recyclerView.adapter = recyclerViewAdapter
                }
            }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The cast throws if the fragment is hosted by a different activity.
        val activity = (activity as MainActivity)
        activity.setActionBarTitle(getString(R.string.notifications))
    }
}
