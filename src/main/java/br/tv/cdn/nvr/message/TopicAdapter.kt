package br.tv.cdn.nvr.message

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.user.User
import br.tv.cdn.nvr.user.UserNetworkRepository
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * topics supplies the rows, and fragmentManager is passed to every holder. parentView is the
 * screen holding the edit button, the progress bar and the message list.
 */
class TopicAdapter(private val topics: ArrayList<TopicDTO>, private val fragmentManager: FragmentManager, private val parentView: View) :
    RecyclerView.Adapter<TopicAdapter.MyViewHolder>() {

    override fun getItemCount() = topics.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val topic = topics[position]
        val rootView = holder.rootView
        val context = rootView.context
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val isAdminUser = sharedPref.getBoolean("is_admin", false)
        val tvTitle = rootView.findViewById<Button>(R.id.tvTitle)
        // This is looked up in the screen view, not in the row, so every row shares the same edit
        // button.
        val editTopic = parentView.findViewById<MaterialButton>(R.id.editTopic)

        tvTitle.text = topic.title

        /* TODO: Create constant 'ALL_MESSAGES_DTO" */
        val allMessagesTopic = TopicDTO("0", "Todos", "", "", "")

        // Both coroutines below end when the screen's view is destroyed.
        val scope = parentView.findViewTreeLifecycleOwner()!!.lifecycleScope

        // Id "0" makes loadMessages fetch the mural across all topics. Only the "Todos" row does so,
        // and only while it is the selected filter, so a rebind keeps a chosen topic's list.
        if (topic.id == allMessagesTopic.id && sharedPref.getString("currentButton", "") == allMessagesTopic.title) {
            scope.launch(Dispatchers.IO) {
                LoadMessagesAction(holder, allMessagesTopic, parentView).run()
            }
        }

        // Keeps the button highlighted while its topic is the selected one. A rebind stops the
        // holder's earlier loop.
        holder.highlight?.cancel()
        holder.highlight = scope.launch(Dispatchers.Main) {
            while (parentView.isAttachedToWindow) {
                val currentButton = sharedPref.getString("currentButton", "")

                // A lower alpha marks the selected topic: 120 when the stored currentButton equals
                // this button's text, 251 otherwise.
                tvTitle.background.alpha = if (currentButton == tvTitle.text.toString()) {
                    120
                } else {
                    251
                }
                // The selection is polled every 200 ms from preferences until the screen leaves
                // the window.
                delay(200)
            }

        }

        // Taps are delegated with the preferences, the admin flag, the shared edit button and this
        // holder.
        tvTitle.setOnClickListener(
            TopicFilterClickListener(
                sharedPref,
                tvTitle,
                isAdminUser,
                editTopic,
                holder,
                topic,
                parentView
            )
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val rootView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_message, parent, false)
        return MyViewHolder(rootView, fragmentManager)
    }

    class MyViewHolder(
        val rootView: View,
        private val fragment: FragmentManager
    ) : RecyclerView.ViewHolder(rootView) {
        /**
         * Holds this holder's running highlight loop, so the next bind can cancel it before
         * starting another.
         */
        var highlight: Job? = null

        /**
         * A null lookup still yields a User: id and username become empty strings and every other
         * field is null.
         */
        private suspend fun fetchUser(userNetworkRepository: UserNetworkRepository, userUUID: String): User {
            return userNetworkRepository.getUser(userUUID).let {
                User(
                    it?.name,
                    it?.email,
                    it?.id ?: "",
                    it?.isActive,
                    it?.isAdminUser,
                    it?.username ?: "",
                    it?.cpf,
                    it?.cep,
                    it?.address,
                    it?.adminCamAccess
                )
            }
        }

        /**
         * Network calls run on the caller's dispatcher. Only the view changes switch to Main.
         */
        suspend fun loadMessages(rootView: View, topic: TopicDTO, parentView: View) {
            val context = rootView.context
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val authToken = sharedPref.getString("token", "")!!
            val parentContext = parentView.context
            val progressBar = parentView.findViewById<ProgressBar>(R.id.progressBar3)
            val noMessagesFound = parentView.findViewById<LinearLayout>(R.id.no_messages_found)

            val messageService = MessageService(parentContext)

            val all = if (topic.id == "0") {
                messageService.getAllMural(authToken)
            } else {
                messageService.getAllMessages(authToken, topic.id)
            }

            // Messages without a creator are skipped, and repeated creators are fetched once. For
            // example, creators [a, b, a, null] give [a, b].
            val uuids = all.mapNotNull { msg -> msg.createdBy }.distinct()
            val usersMap = mutableMapOf<String, User?>()
            val userRepo = UserNetworkRepository(rootView.context, authToken)

            // Each uuid is fetched and awaited before the next one starts, so N authors cost N
            // sequential requests.
            for (uuid in uuids) {
                withContext(Dispatchers.Main) {
                    val job = async {
                        usersMap[uuid] =  fetchUser(userRepo, uuid)
                    }
                    job.await()
                }
            }

            withContext(Dispatchers.Main) {
                val recyclerView: RecyclerView = parentView.findViewById(R.id.frame_recycler_view)
                // The empty-state view is reset first, so an earlier empty result does not stay
                // shown over a new list.
                noMessagesFound.visibility = View.GONE
                if (all.isEmpty()) {
                    noMessagesFound.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                // An empty result gets a fresh ArrayList. Otherwise the fetched list is handed to
                // the adapter as it is.
                val messages = if (all.isNotEmpty()) all as MutableList<MuralDTO> else ArrayList()
                // usersMap lets the adapter map each message's createdBy to its User. Authors
                // whose lookup failed map to a User with an empty id.
                recyclerView.adapter = MuralAdapter(messages, fragment, topic.title, usersMap)
                /* TODO: What if was request and timed out???? */
                progressBar.visibility = View.GONE
            }
        }

    }

}
