/*
 * Shows one mural message with the chain of messages it replies to and the replies it has
 * received, and lets the user post a new reply. onCreate decodes the message passed in the
 * fragment arguments and reads the saved token. onCreateView fills the header, then runs one
 * coroutine in a fixed order: it walks the parent chain into history, fetches the mural for the
 * thread header, renders history, and calls loadResponses. All three fetches use the same pattern:
 * a GET with a bearer token, a 200 body parsed with Jackson, logout on 401 or 403, and the
 * requestError preference set on an exception. sendMessage posts a reply and on success calls
 * loadResponses again to refresh the list.
 */
package br.tv.cdn.nvr.message

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.DialogButtonListener
import br.tv.cdn.nvr.user.UserNetworkRepository

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageDetails : Fragment() {
    /**
     * Built in onCreate from the decoded author, with the last constructor argument fixed to "0";
     * it stays null when the argument decodes to null, and loadResponses dereferences it with !!.
     */
    internal var messageDto: MessageDTO? = null
    /**
     * The decoded fragment argument; its createdBy field supplies the author label in
     * onCreateView.
     */
    private var author: MessageDTOAuthor? = null
    /**
     * Read in onCreate from the default preferences key "token", falling back to an empty string;
     * loadResponses and the user lookups for authors use this field rather than a local copy.
     */
    private var token: String = ""
    /**
     * Filled by loadParentMessages nearest parent first. For example, if message 7 replies to 5, 5
     * replies to 2, and 2 has responseTo "0", the result is [5, 2]. onCreateView resets it before
     * each walk.
     */
    private var history: ArrayList<MessageDTO> = arrayListOf()

    /**
     * Blocking: the request runs on the calling thread, so onCreateView calls this inside the IO
     * dispatcher. Each level does one request and one recursive call, so the recursion depth
     * equals the number of ancestors. The walk stops at a responseTo of "0" or null, or at the
     * first level whose fetch yields no message.
     */
    private fun loadParentMessages (token:String, messageService: MessageService, messageDTO: MessageDTO?){
        val parent = messageDTO?.responseTo
        // Both "0" and null mean the message has no parent, so nothing is fetched or added.
        if (parent == "0" || parent == null) {
            return
        }else {
            var thread: MessageDTO? = null
            try {
                val url: URL =
                    URL("https://nvr-portal.example/api/nvr-edge/v1/tribes/mural/message/${parent}")
                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                // Only a 200 assigns thread. A 401 or 403 logs the user out through the service,
                // and any other status is only logged; in both cases thread stays null and the
                // walk ends here.
                when (conn.responseCode) {
                    200 -> {
                        BufferedReader(InputStreamReader(conn.inputStream)).use { br ->
                            var inputLine: String?
                            val response = StringBuffer()
                            // The body is joined without its line breaks, which does not change
                            // the meaning of JSON.
                            while (br.readLine().also { inputLine = it } != null) {
                                response.append(inputLine)
                            }
                            val mapper = jacksonObjectMapper()
                            thread = mapper.readValue<MessageDTO>(response.toString())
                            Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                        }
                    }

                    401, 403 -> {
                        messageService.logout()
                    }

                    else -> {
                        Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                    }
                }
            }catch (e: Exception){
                // On a network or parsing failure the requestError flag is saved in the service's
                // preferences, and thread stays null, so the ancestors above this point are not
                // loaded.
                val editor = messageService.preferences?.edit()!!
                editor.putBoolean("requestError", true)
                editor.apply()
                Log.i("DeviceService:all", e.message.toString())
            }
            // The parent is added before the recursive call, which keeps the order nearest first.
            if(thread != null){
                this.history.add(thread)
                // Keep walking up the reply chain until the root message
                if(thread.responseTo != "0" && thread.responseTo != null)
                    loadParentMessages(token, messageService, thread)
                return
            }else{
                return
            }
        }
    }

    /**
     * Fetches the replies to messageDto on the IO dispatcher, then sets the count label. It then
     * fills responses_recycler_view through a coroutine launched separately. messageDto must be
     * non-null here. Failures leave listResponses empty, so a failed fetch shows the same empty
     * state as a message with no replies.
     */
    private suspend fun loadResponses(token: String, view: View, notMessages: LinearLayout, progressBar: ProgressBar, responses: TextView) {
        val context: Context = requireContext()
        val messageService = MessageService(context)
        var listResponses = emptyList<MessageDTO>()
        // The id of the shown message is the parent whose replies are requested.
        val parent = messageDto!!.id
        // The request runs on the IO dispatcher; the views below are set back on Main, where both
        // callers run.
        withContext(Dispatchers.IO) {
            try {
                val url: URL =
                    URL("https://nvr-portal.example/api/nvr-edge/v1/tribes/mural/message/${parent}/responses")
                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                when (conn.responseCode) {
                    200 -> {
                        BufferedReader(InputStreamReader(conn.inputStream)).use { br ->
                            var inputLine: String?
                            val response = StringBuffer()
                            while (br.readLine().also { inputLine = it } != null) {
                                response.append(inputLine)
                            }
                            val mapper = jacksonObjectMapper()
                            listResponses = mapper.readValue<List<MessageDTO>>(response.toString())
                            Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                        }
                    }

                    401, 403 -> {
                        messageService.logout()
                    }

                    else -> {
                        Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                    }
                }
            }catch (e: Exception){
                val editor = messageService.preferences?.edit()!!
                editor.putBoolean("requestError", true)
                editor.apply()
                Log.i("DeviceService:all", e.message.toString())
            }
        }
        // With three replies the label reads the responses string followed by "(3):".
        if(listResponses != null && listResponses.isNotEmpty()){
            responses.visibility = View.VISIBLE
            responses.text = "${getString(R.string.responses)}(${listResponses.size}):"
        }
        // This coroutine is launched and not awaited, so the code after it runs before the adapter
        // is set.
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                val recyclerView: RecyclerView = view.findViewById(R.id.responses_recycler_view)
                if (listResponses == null || listResponses.isEmpty())
                {
                    notMessages.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    return@withContext
                }
                else
                {
                    val userNetworkRepository = UserNetworkRepository(view.context, this@MessageDetails.token)
                    val listMessages: ArrayList<MessageDTOAuthor> = arrayListOf<MessageDTOAuthor>()
                    // Each async is awaited straight away, so the author lookups run one at a time
                    // in the order of listResponses, and the adapter shows replies in the order
                    // the server sent them.
                    listResponses.forEach { dto ->
                        async {
                            val author = ThreadDetails().messageDTOAuthor(userNetworkRepository, dto)
                            listMessages.add(author)
                        }.await()
                    }
                    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                    recyclerView.adapter = ResponseAdapter(listMessages, parentFragmentManager, false)
                    progressBar.visibility = View.GONE
                    // Looked up again from the view, so this local hides the notMessages parameter
                    // inside this block.
                    val notMessages = view.findViewById<LinearLayout>(R.id.no_messages_found)
                    notMessages.visibility = View.GONE
                }
            }
        }
        // Runs right after the launch above, without waiting for it. For an empty list it hides
        // the count label, a step the launched block does not repeat.
        if(listResponses == null || listResponses!!.isEmpty())
        {
            responses.visibility = View.GONE
            notMessages.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

    /**
     * The token is read before the argument is decoded, so it is set even when the message
     * argument is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val context: Context = requireContext()
        val preferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        token = preferences.getString("token", "")!!
        val isAdmin = preferences.getBoolean("is_admin", false)
        val isEmployee = preferences.getBoolean("is_admin", false)
        val showButton = preferences.getBoolean("showButton", false)
        val args = arguments?.getString("messageDTO")
        val mapper = jacksonObjectMapper()
        // When the "messageDTO" argument is missing, args.toString() gives the text "null"; the
        // null check below covers an author that decodes to null.
        author = mapper.readValue(args.toString())
        this.messageDto  = null
        if(this.author != null){
            // The fields are copied by position into the MessageDTO constructor, so this call must
            // follow that constructor's parameter order.
            this.messageDto  = MessageDTO(this.author!!.id, this.author!!.message, this.author!!.responseTo, this.author!!.muralId, this.author!!.numberOfResponses, this.author!!.createdAt, this.author!!.updatedAt, "0")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // These casts require the fragment to be hosted by a MainActivity, which is also an
        // AppCompatActivity.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true);
        (activity as MainActivity).setActionBarTitle(this.messageDto ?.message)
        val view = inflater.inflate(R.layout.message_details, container, false)
        val responseNumber = view.findViewById<TextView>(R.id.responseNumber)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar2)
        val progressBarThread = view.findViewById<ProgressBar>(R.id.progressBar3)
        val notMessages = view.findViewById<LinearLayout>(R.id.no_messages_found)
        val responseContainer = view.findViewById<LinearLayout>(R.id.responseContainer)
        val inputResponse = view.findViewById<TextInputEditText>(R.id.responseField)
        val sendResponse = view.findViewById<ImageView>(R.id.response)
        val context: Context = requireContext()
        val messageService = MessageService(context)
        val authorMessage = view.findViewById<TextView>(R.id.tvAuthorMessage)
        val progressBarContainer = view.findViewById<LinearLayout>(R.id.progressBarContainer)
        progressBarContainer.visibility = View.GONE
        notMessages.visibility = View.GONE
        val messageTitlePost = view.findViewById<TextView>(R.id.title)
        val updateAtPost = view.findViewById<TextView>(R.id.update_at)
        var updatedAt = messageDto?.updatedAt
        messageTitlePost.text = messageDto?.message
        // The server timestamp is cut to "yyyy-MM-dd HH:mm:ss" by replacing "T" with a space and
        // dropping everything from the first "." on. It is then reformatted as day/month/two-digit
        // year with hours and minutes.
        val dateFrom: Date? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updatedAt?.replace("T", " ")?.split(".")?.get(0) ?: "")
        val dateTo: String? = dateFrom?.let { SimpleDateFormat("dd/MM/yy HH:mm").format(Date(it.time)) }
        updateAtPost.text = view.context.getString(R.string.send_on ) + " ${dateTo}"
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.context)
        val token = sharedPreferences.getString("token", "")!!
        val muralId = this.messageDto ?.muralId
        val authorMessageValue: String? = "@" + this.author?.createdBy.toString()
        val authorMessageValueNotNull: String? = "@admin"
        // Falls back to "@admin" when createdBy is null or empty. A null createdBy would otherwise
        // read as "@null" through toString.
        authorMessage.text = if (this.author?.createdBy.isNullOrEmpty()) authorMessageValueNotNull else authorMessageValue
        // A separate service instance is used by the parent walk and the mural fetch, and its
        // preferences receive their requestError flag.
        val historyService = MessageService(context)
        this.history =  arrayListOf()
        // The fetches below run on the IO dispatcher and the views are set back on Main. History is
        // filled before the check on history further down, so that check sees the complete chain.
        lifecycleScope.launch {
            // withContext suspends until the whole recursive walk finishes, so history is complete
            // before it is checked below.
            withContext(Dispatchers.IO) { this@MessageDetails.loadParentMessages(token!!, historyService, this@MessageDetails.messageDto) }
            var mural: MuralDTO? = null
            val threadTitle = view.findViewById<TextView>(R.id.titleHistory)
            val updateAtThread = view.findViewById<TextView>(R.id.update_atHistory)
            // The mural request uses the muralId of the shown message; the thread header is filled
            // only when that fetch returns a mural.
            if (token != null){
                withContext(Dispatchers.IO) {
                    try {
                        val url: URL =
                            URL("https://nvr-portal.example/api/nvr-edge/v1/tribes/mural/mural/${muralId}")
                        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "GET"
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("Authorization", "Bearer $token")
                        when (conn.responseCode) {
                            200 -> {
                                BufferedReader(InputStreamReader(conn.inputStream)).use { br ->
                                    var inputLine: String?
                                    val response = StringBuffer()
                                    while (br.readLine().also { inputLine = it } != null) {
                                        response.append(inputLine)
                                    }
                                    val mapper = jacksonObjectMapper()
                                    mural = mapper.readValue<MuralDTO>(response.toString())
                                    Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                                }
                            }

                            401, 403 -> {
                                historyService.logout()
                            }

                            else -> {
                                Log.i("DeviceService:all", "Status: ${conn.responseCode}")
                            }
                        }
                    }catch (e: Exception){
                        val editor = historyService.preferences?.edit()!!
                        editor.putBoolean("requestError", true)
                        editor.apply()
                        Log.i("DeviceService:all", e.message.toString())
                    }
                }
                if (mural != null){
                    // The thread header shows the mural's own update time and title, formatted the
                    // same way as the message date above.
                    updatedAt = mural.updatedAt
                    threadTitle.text = mural.title
                    val dateFrom: Date? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updatedAt?.replace("T", " ")?.split(".")?.get(0) ?: "")
                    val dateTo: String? = dateFrom?.let { SimpleDateFormat("dd/MM/yy HH:mm").format(Date(it.time)) }
                    updateAtThread.text = view.context.getString(R.string.send_on ) + " ${dateTo}"
                    val userNetworkRepository = UserNetworkRepository(view.context, token)
                    // The creator lookup runs in its own coroutine. The header does not wait for
                    // it, and the label is replaced on Main when the lookup returns.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val user = userNetworkRepository.getUser(mural?.createdBy!!)
                        withContext(Dispatchers.Main) {
                            val authorMessageValue: String? = "@" + user?.username
                            val authorMessageValueNotNull: String? = "@admin"
                            view.findViewById<TextView>(R.id.tvAuthor).text = if (user?.username.isNullOrEmpty()) authorMessageValueNotNull else authorMessageValue
                        }
                    }
                    // Shown until the creator lookup completes
                    view.findViewById<TextView>(R.id.tvAuthor).text = "@admin"
                }
            }
            var listThreadMessages:List<MessageDTO>? = null
            // A snapshot of history is rendered into trheadHistory with the same one-at-a-time
            // author lookup as the replies, except that null authors are skipped here.
            if(this@MessageDetails.history.isNotEmpty()){
                listThreadMessages = this@MessageDetails.history.toList()
                lifecycleScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        val recyclerView: RecyclerView = view.findViewById(R.id.trheadHistory)
                        if (listThreadMessages == null || listThreadMessages!!.isEmpty()) {
                            progressBarThread.visibility = View.GONE
                            return@withContext
                        }
                        else
                        {
                            val userNetworkRepository = UserNetworkRepository(view.context, this@MessageDetails.token)
                            val listMessages: ArrayList<MessageDTOAuthor> = arrayListOf<MessageDTOAuthor>()
                            listThreadMessages!!.forEach { dto ->
                                async {
                                    val author = ThreadDetails().messageDTOAuthor(userNetworkRepository, dto)
                                    if (author != null) {
                                        listMessages.add(author)
                                    }
                                }.await()
                            }
                            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                            recyclerView.adapter = ResponseAdapter(listMessages, parentFragmentManager, false)
                            progressBarThread.visibility = View.GONE
                        }
                    }
                }
            }else{
                // With no parents there is nothing to render, so only the thread spinner is
                // hidden.
                progressBarThread.visibility = View.GONE
            }
            // Called after the history rendering is launched but not awaited, so reply loading can
            // start before the history list appears.
            this@MessageDetails.loadResponses(token!!, view, notMessages, progressBar, responseNumber)
        }
        // The listener receives the views, this fragment, the service and the token it needs to
        // post a reply.
        sendResponse.setOnClickListener(SendMessageClickListener(inputResponse, progressBarContainer, responseContainer, this, view, messageService, token!!, notMessages))
        return view
    }
    /**
     * Posts a reply through messageService.createMessage, whose Boolean result picks the branch.
     * On success it shows a toast, reloads replies, checks the keyboard and clears the input; on
     * failure it shows an alert. Both branches end by hiding progressBarContainer and showing
     * responseContainer.
     */
    suspend fun sendMessage(
        messageService: MessageService,
        token: String,
        message: MessageDTOCreate,
        view: View,
        notMessages: LinearLayout,
        inputResponse: TextInputEditText,
        responseContainer: LinearLayout,
        progressBarContainer: LinearLayout
    ) {
        // The send runs on Main, with only createMessage moved to IO, so the UI updates below need
        // no further switching.
        withContext(Dispatchers.Main) {
            // Only createMessage is moved to IO, so this line suspends until the post finishes.
            val isSendMessage = withContext(Dispatchers.IO) { messageService.createMessage(token, message) }
            if (isSendMessage) {
                Toast.makeText(view.context, getString(R.string.success_send_msg), Toast.LENGTH_SHORT).show()
                val progressBar = view.findViewById<ProgressBar>(R.id.progressBar2)
                // The views are looked up from the view again; the notMessages parameter is hidden
                // by this local for the rest of this branch.
                val notMessages = view.findViewById<LinearLayout>(R.id.no_messages_found)
                val responseNumber = view.findViewById<TextView>(R.id.responseNumber)
                // Reloads with the token field, not the token parameter, and suspends until the
                // new count is applied.
                this@MessageDetails.loadResponses(this@MessageDetails.token, view, notMessages, progressBar, responseNumber)
                val rect = Rect()
                view.getWindowVisibleDisplayFrame(rect)
                val screenHeight = view.rootView.height

                // For example, with a root height of 2000 and a visible bottom of 1200,
                // keypadHeight is 800, which is above 300 (15% of 2000), so showSoftInput is
                // called. With a visible bottom of 1950 the value is 50 and nothing happens.
                val keypadHeight = screenHeight - rect.bottom

                // Keyboard counts as open when it covers more than 15% of the screen
                if (keypadHeight > screenHeight * 0.15) {
                    val imm: InputMethodManager? = this@MessageDetails.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(view, 0)
                }
                // A successful send means at least one reply now exists, so the empty state is
                // hidden without waiting for the reload.
                notMessages.visibility = View.GONE
                inputResponse.setText("")
                inputResponse.clearFocus()
            } else {
                // Both strings are rendered through HtmlCompat, so the resources can hold simple
                // HTML markup.
                val title: Spanned = HtmlCompat.fromHtml(getString(R.string.error), HtmlCompat.FROM_HTML_MODE_LEGACY)
                val msg: Spanned = HtmlCompat.fromHtml(getString(R.string.error_send_msg), HtmlCompat.FROM_HTML_MODE_LEGACY)
                AlertDialog.Builder(view.context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.ok), DialogButtonListener(0))
                    .show()
            }
            progressBarContainer.visibility = View.GONE
            responseContainer.visibility = View.VISIBLE
        }
    }
}
