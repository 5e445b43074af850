/*
 * Builds the discussion screen: a horizontal strip of topics, a progress bar, and a floating
 * create button shown only to admins. onCreate, which Android runs before onCreateView, reads the
 * token and admin flag from default preferences. onCreateView then starts two IO coroutines that
 * each call fetchTopics. One gives its list to the button's DeviceActionClickListener. The other
 * adds a fixed first entry with id "0", resets currentButton and binds a TopicAdapter. Both run in
 * lifecycleScope and are cancelled when the fragment's lifecycle ends.
 */
package br.tv.cdn.nvr.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.DeviceActionClickListener
import br.tv.cdn.nvr.user.User

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.GsonBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesFragment : Fragment() {
    private var isAdmin: Boolean = false
    private var token: String = ""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.messages, container, false)
        val pbar = view.findViewById<ProgressBar>(R.id.progressBar2)
        val createBtn = view.findViewById<FloatingActionButton>(R.id.btnAddTopic)
        val noTopicsMessage = view.findViewById<LinearLayout>(R.id.no_topics_found)
        // Only the visibility changes here; the click listener is still attached once its fetch
        // returns.
        if (!this.isAdmin) {
            createBtn.visibility = View.GONE
        }
        noTopicsMessage.visibility = View.GONE
        val messageService = MessageService(requireContext())
        // This list is fetched on the IO dispatcher and captured by the create button's listener,
        // set back on Main. The background fetch below does not update it.
        lifecycleScope.launch(Dispatchers.IO) {
            val topics = messageService.fetchTopics(token)
            withContext(Dispatchers.Main) { createBtn.setOnClickListener(DeviceActionClickListener(this@MessagesFragment, createBtn, topics, 2)) }
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val messageService = MessageService(requireContext())
            val topics = messageService.fetchTopics(token = token)
            withContext(Dispatchers.Main) {
                // Init Artifacts
                val recyclerView = view.findViewById<RecyclerView>(R.id.messages_recycler_view)

                // An empty list hides the bar at once; it is hidden again at the end in every
                // case, and the strip still shows the fixed entry.
                if (topics.isEmpty()) {
                    pbar.visibility = View.GONE
                }

                // The fixed entry is always first, so the adapter has at least one item even when
                // the fetch failed or returned nothing.
                var topicsList = arrayListOf(TopicDTO("0", "Todos", "", "", ""))

                if (topics.isNotEmpty()) {
                    for (topic in topics) {
                        topicsList.add(topic)
                    }
                }

                val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                val editor = preferences.edit()
                // Each build of the view resets the stored selection to the label of that first
                // entry.
                editor.putString("currentButton", "Todos")
                editor.apply()

                // Setup
                val layoutManager =
                    LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
                val messagesAdapter =
                    TopicAdapter(topicsList, parentFragmentManager, view)

                // Binding
                recyclerView.layoutManager = layoutManager
                // The adapter is set on Main inside withContext, since views may only be touched
                // from the main thread.
                recyclerView.adapter = messagesAdapter

                pbar.visibility = View.GONE
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userData = preferences.getString("userData", "")
        // The "" default makes a missing key give an empty token instead of null.
        this.token = preferences.getString("token", "")!!

        val gson = GsonBuilder().create()
        val user = gson.fromJson(userData, User::class.java)

        // A missing is_admin key counts as not admin, which hides the create button.
        this.isAdmin = preferences.getBoolean("is_admin", false)
    }

    override fun onResume() {
        super.onResume()

        // The cast assumes the host is MainActivity; any other host throws ClassCastException.
        val mainActivity = activity as MainActivity
        mainActivity.setActionBarTitle(getString(R.string.discussions))
    }
}
