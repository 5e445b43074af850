/*
 * Shows one mural thread with its title, author, update time, description and list of responses,
 * plus a field for posting a new response. onCreate reads the token and admin flag from the
 * default shared preferences and turns the "muralDTO" argument from JSON into the mural.
 * onCreateView fills the header from that mural and starts runAdapter. runAdapter fetches the
 * responses on the IO dispatcher, looks up each response's author through messageDTOAuthor, and
 * then builds the list on Main. sendResponse posts a message; on success it runs runAdapter again
 * to refresh the list, and on failure it shows an error dialog.
 */
package br.tv.cdn.nvr.message

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.DialogButtonListener
import br.tv.cdn.nvr.user.User
import br.tv.cdn.nvr.user.UserNetworkRepository

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.textfield.TextInputEditText

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThreadDetails : Fragment() {
    var mural: MuralDTO? = null

    /**
     * Set in onCreate, before onCreateView and the coroutines it starts use it for every network
     * call.
     */
    var token: String = ""
    var isAdmin: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The !! holds because a missing key returns the "" default.
        token = preferences.getString("token", "")!!
        isAdmin = preferences.getBoolean("is_admin", false)

        // A missing argument gives the text "null", which Jackson reads as a null mural, and every
        // later read of mural goes through a safe call.
        mural = jacksonObjectMapper().readValue(
            arguments?.getString("muralDTO").toString()
        )

        // requireContext already works before super.onCreate because the fragment is attached by
        // this point.
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = (activity as AppCompatActivity)
        val supportActionBar = activity.supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (activity as MainActivity).setActionBarTitle(mural?.title)

        val service = MessageService(requireContext())

        val rootView = inflater.inflate(R.layout.thread_details, container, false)
        val responseNumber = rootView.findViewById<TextView>(R.id.responseNumber)
        val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar2)
        val emptyView = rootView.findViewById<LinearLayout>(R.id.no_messages_found)
        val responseContainer = rootView.findViewById<LinearLayout>(R.id.responseContainer)
        val responseField = rootView.findViewById<TextInputEditText>(R.id.responseField)
        val sendButton = rootView.findViewById<AppCompatImageView>(R.id.response)
        val loadingContainer = rootView.findViewById<LinearLayout>(R.id.progressBarContainer)
        val tvAuthor = rootView.findViewById<TextView>(R.id.tvAuthor)

        loadingContainer.visibility = View.GONE
        emptyView.visibility = View.GONE

        val title = rootView.findViewById<TextView>(R.id.title)
        val updateAt = rootView.findViewById<TextView>(R.id.update_at)
        val description = rootView.findViewById<TextView>(R.id.message)

        val updatedAt: String? = mural?.updatedAt

        title.text = mural?.title
        var defaultName = "@admin"
        var userNetworkRepository = UserNetworkRepository(rootView.context, token)
        // The author's name is looked up in the background and shown once it arrives
        this.lifecycleScope.launch(Dispatchers.IO) {
            val user: User? = userNetworkRepository.getUser(mural?.createdBy)
            withContext(Dispatchers.Main) {
                // A null or empty username keeps the "@admin" fallback.
                if (user?.username.isNullOrEmpty())
                    defaultName = "@admin"
                else
                    defaultName = "@" + user?.username
                tvAuthor.text = defaultName
            }
        }
        tvAuthor.text = defaultName

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Turns an ISO-like stamp into the pattern above: the "T" becomes a space and anything
        // from the first "." on (fractional seconds and zone) is dropped, so
        // "yyyy-MM-ddTHH:mm:ss.SSS" reduces to "yyyy-MM-dd HH:mm:ss" before parsing.
        val muralUpdatedAt = sdf.parse(updatedAt?.replace("T", " ")?.split(".")?.get(0) ?: "")
        val newFormat = SimpleDateFormat("dd/MM/yy HH:mm")
        // Reformatted to day/month/two-digit year and hours:minutes; the text stays null if
        // parsing gives no date.
        val formattedDate = muralUpdatedAt?.let { newFormat.format(it) }

        updateAt.text = rootView.context.getString(R.string.send_on) + " " + formattedDate
        description.text = mural?.description

        // lifecycleScope launches on Main by default, which is what runAdapter expects of its
        // caller.
        this.lifecycleScope.launch { runAdapter(rootView, emptyView, progressBar, responseNumber) }

        val btnNavigateUpdate = rootView.findViewById<Button>(R.id.update)

        // Only admins see the update button; the listener below is attached either way.
        if (!isAdmin)
            btnNavigateUpdate.visibility = View.GONE

        btnNavigateUpdate.setOnClickListener(
            NavigationClickListener(
                3,
                rootView,
                this
            )
        )


        sendButton.setOnClickListener(
            MessageSendClickListener(
                responseField,
                loadingContainer,
                responseContainer,
                this,
                rootView,
                service
            )
        )

        return rootView
    }

    /**
     * Fills the responses list. The UI setup inside the inner launch finishes after this function
     * returns, so the count text below is set before the adapter exists.
     */
    suspend fun runAdapter(
        rootView: View,
        emptyView: LinearLayout,
        progressBar: ProgressBar,
        responseNumber: TextView,
    ) {
        val service = MessageService(requireContext())

        // The request runs on the IO dispatcher; both callers are on Main.
        var data: List<MessageDTO>? = withContext(Dispatchers.IO) { mural?.id?.let { service.getAllResponses(it, token) } }

        val userNetworkRepository = UserNetworkRepository(rootView.context, token)

        // Each async is awaited before the next starts, so authors are looked up one after another
        // and the list keeps the order of data.
        val messageResponse = ArrayList<MessageDTOAuthor>();
        this.lifecycleScope.launch(Dispatchers.IO) {
            data?.forEach { messageDTO ->
                async {
                    messageResponse.add(messageDTOAuthor(userNetworkRepository, messageDTO))
                }.await()
            }


            withContext(Dispatchers.Main) {
                val recyclerView: RecyclerView = rootView.findViewById(R.id.responses_recycler_view)
                // No responses shows the empty view and stops the spinner; otherwise a fresh
                // adapter replaces any earlier one, which is how a refresh after sending reloads
                // the list.
                if (messageResponse.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                } else {
                    val layoutManager = LinearLayoutManager(recyclerView.context)
                    val adapter: ResponseAdapter =
                        ResponseAdapter(messageResponse, parentFragmentManager, true)

                    recyclerView.layoutManager = layoutManager
                    recyclerView.adapter = adapter

                    progressBar.visibility = View.GONE
                    emptyView.visibility = View.GONE
                }
            }
        }

        // Null data (no mural id or a failed fetch) and an empty list both show the empty view at
        // once, before the inner launch reaches the same state.
        if (data.isNullOrEmpty()) {
            emptyView.visibility = View.VISIBLE
        }

        // For example, 3 responses give the responses label followed by "(3):"; the text is hidden
        // when there is no data.
        responseNumber.text = getString(R.string.responses) + "(" + data?.size + "):"
        if (data.isNullOrEmpty())
            responseNumber.visibility = View.GONE
        else
            responseNumber.visibility = View.VISIBLE
    }



    /**
     * Copies the message fields and adds the author's username, which is null when the user lookup
     * returns nothing.
     */
    suspend fun messageDTOAuthor(
        userNetworkRepository: UserNetworkRepository,
        messageDTO: MessageDTO
    ): MessageDTOAuthor {
        val user: User? = userNetworkRepository.getUser(messageDTO.createdBy)
        return MessageDTOAuthor(
            messageDTO.id,
            messageDTO.message,
            messageDTO.responseTo,
            messageDTO.muralId,
            messageDTO.numberOfResponses,
            messageDTO.createdAt,
            messageDTO.updatedAt,
            user?.username
        )
    }

    /**
     * The request runs on the caller's dispatcher; only the view changes are switched to Main.
     */
    suspend fun sendResponse(
        service: MessageService,
        data: MessageDTOCreate,
        loadingContainer: LinearLayout,
        responseContainer: LinearLayout,
        rootView: View,
        responseField: TextInputEditText
    ) {
        val success = service.createMessage(token, data)
        withContext(Dispatchers.Main) {
            // The loading state ends and the input row comes back whether or not the send
            // succeeded.
            loadingContainer.visibility = View.GONE
            responseContainer.visibility = View.VISIBLE
            if (success) {
                Toast.makeText(
                    rootView.context,
                    getString(R.string.success_send_response),
                    Toast.LENGTH_SHORT
                ).show()
                // Reloads the list. The spinner is made visible first so it shows until the new
                // adapter is set.
                runAdapter(
                    rootView,
                    rootView.findViewById(R.id.no_messages_found),
                    rootView.findViewById<ProgressBar>(R.id.progressBar2)
                        .apply { visibility = View.VISIBLE },
                    rootView.findViewById(R.id.responseNumber)
                )

                val rect = Rect()
                rootView.getWindowVisibleDisplayFrame(rect)
                val screenHeight = rootView.rootView.height
                // Keyboard height is the screen height minus the bottom of the visible frame. For
                // example, a 2000 px screen with the frame ending at 1200 px gives 800, which is
                // above the 300 px threshold.
                val keypadHeight = screenHeight - rect.bottom

                // The soft keyboard counts as open when it covers more than 15% of the screen
                if (keypadHeight > screenHeight * 0.15) {
                    val inputMethodManager =
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    inputMethodManager?.showSoftInput(rootView, 0)
                }

                // The field is cleared only on success, so failed text stays for another try.
                responseField.setText("")
                responseField.clearFocus()
            } else {
                // Title and message are passed through toHtml before display.
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(rootView.context)
                alertDialogBuilder.setTitle(getString(R.string.error).toHtml())
                alertDialogBuilder.setMessage(getString(R.string.error_send_response).toHtml())
                alertDialogBuilder.setPositiveButton(
                    getString(R.string.ok),
                    DialogButtonListener(0)
                )
                alertDialogBuilder.show()
            }
        }
    }
}
