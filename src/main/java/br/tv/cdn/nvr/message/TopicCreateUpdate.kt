/*
 * Screen for creating a topic or renaming an existing one. onCreate reads an optional serialized
 * topic from the arguments and the auth token from shared preferences. onCreateView then fills the
 * title field and switches the labels to edit mode when a topic was passed. The nested TopicSubmit
 * reads the fragment's token, topic and isEditing directly, so these must be set before it runs.
 * It sends a create or update request, then either navigates to the message list or shows an error
 * dialog.
 */
package br.tv.cdn.nvr.message

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.DialogButtonListener
import br.tv.cdn.nvr.user.User

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TopicCreateUpdate : Fragment() {
    /**
     * Stays empty when no token is stored, because the preference default is an empty string.
     */
    private var token: String = ""
    private var topic: TopicDTO? = null
    /**
     * Set to true only in onCreateView, and only when topic parsed to a non-null value;
     * TopicSubmit picks the request and the messages from it.
     */
    private var isEditing: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no "topicDTO" argument, topicJSON is null and toString() yields the text "null",
        // which Jackson reads as a null topic, so the screen opens in create mode.
        val topicJSON = arguments?.getString("topicDTO")
        val mapper: ObjectMapper = jacksonObjectMapper()
        topic = mapper.readValue(topicJSON.toString())

        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userData = preferences.getString("userData", "")
        token = preferences.getString("token", "")!!
        val gson = GsonBuilder().create()
        val user:User = gson.fromJson(userData, User::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(br.com.francanetrc.nuv.mobile1.R.layout.topic_create_update, container, false)

        val topicTitle: TextInputEditText = view.findViewById(R.id.title)
        val messageService: MessageService = MessageService(requireContext())
        val pageTitle: TextView = view.findViewById(R.id.pageTitle)

        // Edit mode is derived here rather than in onCreate, so it relies on onCreate having
        // already parsed topic.
        if (topic != null) {
            topicTitle.setText(topic!!.title)
            isEditing = true
        }

        val progressCircular: ProgressBar = view.findViewById(R.id.progress_circular_topic)
        val update: MaterialButton = view.findViewById(R.id.update)

        // In create mode the layout's own labels stay; only editing swaps in the edit_topic text.
        if (isEditing) {
            pageTitle.setText(getString(R.string.edit_topic))
            update.setText(getString(R.string.edit_topic))
        }

        // TopicSubmit chooses between create and update from isEditing, so this button has no mode
        // of its own.
        update.setOnClickListener(
            MessageSendClickListener(
                messageInput = topicTitle,
                details = this,
                parentView = view,
                progressCircular,
                update,
                messageService
            )
        )

        return view
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setActionBarTitle(getString(R.string.discussions))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Holds one submission: the title text plus the fragment, whose private token, topic and
     * isEditing it can read because it is a nested class.
     */
    class TopicSubmit(
        private val topicTitle: String,
        private val topicCreateUpdateFragment: TopicCreateUpdate,
        private val messageService: MessageService,
        private val view: View,
        private val progress: ProgressBar,
        private val button: MaterialButton
    ) {
        suspend fun submit() {
            val topicDTOCreate: TopicDTOCreate = TopicDTOCreate(topicTitle)
            // The whole block runs on the main dispatcher, so the toast, dialog and fragment
            // transaction below touch views on the main thread.
            withContext(Dispatchers.Main) {
                val result = if (topicCreateUpdateFragment.isEditing) {
                    // Both branches wait 500 ms, so a request starts half a second after submit is
                    // called.
                    delay(500)
                    // topic cannot be null here, because isEditing is only set when a topic was
                    // present; the update targets that topic's id.
                    messageService.update(topicCreateUpdateFragment.token, topicDTOCreate, topicCreateUpdateFragment.topic?.id!!)
                } else {
                    delay(500)
                    messageService.create(topicCreateUpdateFragment.token, topicDTOCreate)
                }

                if (result) {
                    var successText = topicCreateUpdateFragment.getString(br.com.francanetrc.nuv.mobile1.R.string.success_create_topic)
                    if (topicCreateUpdateFragment.isEditing) {
                        successText = topicCreateUpdateFragment.getString(br.com.francanetrc.nuv.mobile1.R.string.success_update_topic)
                    }

                    // On success the form is replaced by MessagesFragment in nav_container and
                    // added to the back stack, so Back returns to this form.
                    Toast.makeText(view.context, successText, Toast.LENGTH_SHORT).show()
                    (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .replace(br.com.francanetrc.nuv.mobile1.R.id.nav_container, MessagesFragment(), null)
                        .addToBackStack(null)
                        .commit()
                } else {
                    val dialogBuilder = AlertDialog.Builder(view.context)
                    dialogBuilder.setTitle(topicCreateUpdateFragment.getString(R.string.error).toHtml())
                    // The error text follows the same rule as the success text: the create message
                    // unless editing.
                    var errorText = topicCreateUpdateFragment.getString(br.com.francanetrc.nuv.mobile1.R.string.error_create_topic)
                    if (topicCreateUpdateFragment.isEditing) {
                        errorText = topicCreateUpdateFragment.getString(br.com.francanetrc.nuv.mobile1.R.string.error_update_topic)
                    }
                    dialogBuilder.setMessage(errorText.toHtml())
                    dialogBuilder.setPositiveButton(topicCreateUpdateFragment.getString(R.string.ok), DialogButtonListener(0))
                    dialogBuilder.show()
                    // Only the failure path hides the spinner and shows the button again, letting
                    // the user retry; on success the fragment is replaced instead.
                    progress.visibility = View.GONE
                    button.visibility = View.VISIBLE
                }
            }
        }
    }
}
