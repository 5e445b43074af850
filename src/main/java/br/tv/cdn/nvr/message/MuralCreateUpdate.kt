/*
 * Lets the user write a mural discussion and either create it or update an existing one through a
 * remote HTTP API. onCreate decodes the optional mural from the fragment arguments and reads the
 * auth token from the default shared preferences. onCreateView fills the form, the type spinner
 * and a topic spinner built from MessageService.fetchTopics, and wires the submit button. The
 * button launches submitMural, which validates the input, sends a POST or a PUT, then switches to
 * Main to reset the loading state and show a dialog or navigate away. The editing flag set in
 * onCreateView decides the HTTP method and every message text after that.
 */
package br.tv.cdn.nvr.message

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.DialogButtonListener
import br.tv.cdn.nvr.user.User
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds the mural being edited and the token shared by onCreate, onCreateView and the submit
 * coroutine; the companion helpers get the fragment as a parameter so they can read these fields.
 */
class MuralCreateUpdate() : Fragment() {
    /**
     * Null means a new mural is being created; otherwise it is set from the JSON argument stored
     * under the key muralDTO.
     */
    private var mural: MuralDTO? = null
    /**
     * Becomes true in onCreateView when mural is non-null; submitMural and the companion helpers
     * read it to choose PUT over POST and the edit texts over the create texts.
     */
    private var editing: Boolean = false
    /**
     * Bearer token copied from preferences in onCreate, which runs before onCreateView, so it is
     * already set when fetchTopics and the submit requests use it.
     */
    private var tokenSync: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the argument is missing, toString on the null result gives the text null, and that
        // text is what Jackson is then given.
        val muralString = arguments?.getString("muralDTO").toString()
        mural = jacksonObjectMapper().readValue<MuralDTO>(muralString)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userDataStr = preferences.getString("userData", "")
        val token = preferences.getString("token", "")
        // The !! throws if the stored value is null; a missing key yields the empty-string default
        // above instead.
        tokenSync = token!!
        val user = GsonBuilder().create().fromJson(userDataStr, User::class.java) as User
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.mural_create_update, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_circular_mural)
        val titleEditText = view.findViewById<TextInputEditText>(R.id.title)
        val descriptionEditText = view.findViewById<TextInputEditText>(R.id.description)
        val spinner = view.findViewById<Spinner>(R.id.types)
        val typesText = view.findViewById<TextView>(R.id.typesText)
        val messageService = MessageService(requireContext())
        val pageTitle = view.findViewById<TextView>(R.id.pageTitle)
        // Maps each API type key to its on-screen label, e.g. post to the notice string; the same
        // map later turns the chosen label back into a key.
        val types = LinkedHashMap<String, String>()
        types["post"] = getString(R.string.notice)
        types["thread"] = getString(R.string.debate)
        // This adapter comes from the layout, so its items are the labels the spinner was declared
        // with.
        val adapter = spinner.adapter
        if (mural != null) {
            titleEditText.setText(mural!!.title)
            descriptionEditText.setText(mural!!.description)
            // Selects the row whose label equals the label of the mural's type; if no row matches,
            // the selection is left unchanged.
            for (i in 0 until adapter.count) {
                val item = adapter.getItem(i)
                if (item == types[mural!!.type]) {
                    spinner.setSelection(i)
                }
            }
            editing = true
        }
        // Topics are fetched with the token read in onCreate; the spinner shows titles, while
        // topicsMap keeps each title's id for the submit step.
        val topics = MessageService(requireContext()).fetchTopics(tokenSync)
        val topicsMap = LinkedHashMap<String, String?>()
        val topicSpinner = view.findViewById<Spinner>(R.id.topics)
        val arrayList: ArrayList<String> = arrayListOf<String>()
        // Titles are the map keys, so two topics with the same title both appear in the list but
        // both resolve to the id of the later one.
        for (topic in topics) {
            topicsMap[topic.title] = topic.id
            arrayList.add(topic.title)
        }
        val arrayAdapter = ArrayAdapter(
            view.context,
            R.layout.item_line,
            arrayList
        )
        topicSpinner.setAdapter(arrayAdapter)
        // Finds the title whose id equals the mural's category; if none matches, selectedKey stays
        // empty and getPosition returns -1 for it.
        if (mural != null) {
            var selectedKey = ""

            for ((key, value) in topicsMap.entries) {
                if (value == mural!!.muralCategoryId) selectedKey = key
            }
            topicSpinner.setSelection(arrayAdapter.getPosition(selectedKey))
        }
        val updateButton = view.findViewById<MaterialButton>(R.id.update)
        // In edit mode the type cannot be changed, so its spinner and label are hidden and both
        // the page title and the button show the edit text.
        if (editing) {
            pageTitle.setText(getString(R.string.edit_msg));
            updateButton.setText(getString(R.string.edit_msg))
            spinner.setVisibility(View.GONE);
            typesText.setVisibility(View.GONE)
        }
        updateButton.setOnClickListener {
            // Swapping the button for the progress bar stops a second tap from launching another
            // submit until resetLoading shows the button again.
            progressBar.visibility = View.VISIBLE
            updateButton.visibility = View.GONE
            // Network work runs on the IO dispatcher; the result is reported back on Main at the
            // end of submitMural. lifecycleScope cancels it when the fragment is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                submitMural(
                    titleEditText,
                    descriptionEditText,
                    spinner,
                    this@MuralCreateUpdate,
                    types,
                    topicsMap,
                    topicSpinner,
                    messageService,
                    progressBar,
                    updateButton,
                    view
                )
            }
        }
        return view
    }

    /**
     * Runs each time the fragment returns to the foreground, resetting the activity title and
     * showing the up arrow; the first cast assumes the host is MainActivity.
     */
    override fun onResume() {
        super.onResume()
        (getActivity() as MainActivity).setActionBarTitle(getString(R.string.discussions))
        (getActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Validates the form, sends the mural and reports the outcome, and every path ends in a Main
     * block that calls resetLoading. success starts false and is set to true only by a 200
     * response, so a thrown exception also ends in the error dialog.
     */
    internal suspend fun submitMural(
        titleEditText: TextInputEditText,
        descriptionEditText: TextInputEditText,
        spinner: Spinner,//types
        context: MuralCreateUpdate,
        types: Map<String, String>,
        topicsMap: Map<String, String?>,
        topicSpinner: Spinner,
        service: MessageService,
        progressBar: ProgressBar,
        updateButton: MaterialButton,
        view: View
    ) {
        var success = false
        val title = titleEditText.text.toString()
        val description = descriptionEditText.text.toString()
        // The limit is 255 characters per field: a 256-character title fails here even when the
        // description is empty.
        if (title.count() > 255 || description.count() > 255) {
            // Dialogs and views only work on the main thread; the size error ends the submit.
            withContext(Dispatchers.Main) {
            resetLoading(context, progressBar, updateButton)
            UtilsMessage.showSizeErrorDialog(view)
            }
            return
        } else if (title != "" && description != "") {
            var type = ""
            val selectedValue = spinner.selectedItem.toString()
            // Only in create mode is the label mapped back to its key, e.g. the debate label gives
            // thread; when editing, type stays empty.
            if (!context.editing) {
                for ((key, value) in types.entries) {
                    if (value == selectedValue) {
                        type = key
                    }
                }
            }
            // The id sent is the one mapped to the selected title, or null if that text is not a
            // key of topicsMap.
            val selectedTopic = topicSpinner.selectedItem.toString()
            val muralDTOCreate =
                MuralDTOCreate(title, description, type, topicsMap[selectedTopic])
            // Create sends a POST to the collection URL, while edit sends a PUT to the same URL
            // with the mural id appended; both send the same JSON body from MuralDTOCreate.toJson.
            if (!context.editing) {
                val token = context.tokenSync
                try {
                    val url =
                        URL("https://api.mural-host.example/api/nvr-mural/v1/mural_category/mural/")
                    val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.doOutput = true
                    val writer = OutputStreamWriter(connection.outputStream)
                    writer.write(muralDTOCreate.toJson())
                    writer.flush()
                    // Only status 200 counts as success; reading responseCode completes the
                    // request whose body was written above, and the response body is not parsed.
                    if (connection.responseCode == 200) {
                        val inputStreamReader = InputStreamReader(connection.inputStream)
                        val bufferedReader = BufferedReader(inputStreamReader)
                        bufferedReader.use {
                            success = true
                        }
                        success = true
                    } else if (connection.responseCode == 401 || connection.responseCode == 403) {
                        service.logout()
                        success = false
                    } else {
                        Log.i("DeviceService:create", "Status: ${connection.responseCode}")
                        success = false
                    }
                } catch (e: Exception) {
                    // Any exception, such as a network failure, leaves success false, so the error
                    // dialog is shown.
                    println(e)
                }
            } else {
                val token = context.tokenSync
                // The !! throws if mural or its id is null; editing is true only when mural was
                // non-null.
                val id = context.mural?.id!!
                try {
                    val url =
                        URL("https://api.mural-host.example/api/nvr-mural/v1/mural_category/mural/$id")
                    val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "PUT"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.doOutput = true
                    val writer = OutputStreamWriter(connection.outputStream)
                    writer.write(muralDTOCreate.toJson())
                    writer.flush()
                    if (connection.responseCode == 200) {
                        val inputStreamReader = InputStreamReader(connection.inputStream)
                        val bufferedReader = BufferedReader(inputStreamReader)
                        bufferedReader.use {
                            success = true
                        }
                        success = true
                    } else if (connection.responseCode == 401 || connection.responseCode == 403) {
                        service.logout()
                        success = false
                    } else {
                        Log.i("DeviceService:create", "Status: ${connection.responseCode}")
                        success = false
                    }
                } catch (e: Exception) {
                    println(e)
                }
            }
        } else {
            // An empty title or description shows the required-fields dialog and returns without
            // sending any request.
            withContext(Dispatchers.Main) {
            resetLoading(context, progressBar, updateButton)
            val dialogBuilder = AlertDialog.Builder(view.context)
            dialogBuilder.setTitle(context.getString(R.string.atention).toHtml())
            dialogBuilder.setMessage(context.getString(R.string.obrigatory_fields).toHtml())
            dialogBuilder.setPositiveButton(
                context.getString(R.string.ok),
                DialogButtonListener(0)
            )
            dialogBuilder.show()
            }
            return
        }

        // Report the result on the main thread
        withContext(Dispatchers.Main) {
            // Runs after both create and edit requests; success chooses between the toast with
            // navigation and the error dialog.
            resetLoading(context, progressBar, updateButton)
            if (success) {
                showSuccessAndNavigate(context, view)
            } else {
                showErrorDialog(context, view)
            }
        }
    }

    companion object {
        /**
         * The companion helpers take the fragment explicitly to read its editing flag and strings;
         * they touch views and are called only inside Main blocks.
         */
        private fun showErrorDialog(
            context: MuralCreateUpdate,
            view: View
        ) {
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle(context.getString(R.string.error).toHtml())
            var message = context.getString(R.string.erro_create_discussion)
            if (context.editing) {
                message = context.getString(R.string.error_edit_discussion)
            }
            builder.setMessage(message.toHtml())
            builder.setPositiveButton(context.getString(R.string.ok), DialogButtonListener(0))
            builder.show()
        }

        private fun resetLoading(
            context: MuralCreateUpdate,
            progressBar: ProgressBar,
            updateButton: MaterialButton
        ) {
            progressBar.visibility = View.GONE
            updateButton.visibility = View.VISIBLE
        }

        /**
         * Shows the create or update toast, then replaces the content of nav_container with a new
         * MessagesFragment; addToBackStack lets the back button return to this form.
         */
        private fun showSuccessAndNavigate(context: MuralCreateUpdate, view: View) {
            var message = context.getString(R.string.success_create_discussion)
            if(context.editing){
                message = context.getString(R.string.success_update_discussion)
            }
            Toast.makeText(
                view.context,
                message,
                Toast.LENGTH_SHORT
            ).show()
            // The cast requires the view's context to be an AppCompatActivity.
            val transaction =
                (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.nav_container,
                MessagesFragment(),
                null
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}
