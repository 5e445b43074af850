package br.tv.cdn.nvr.message

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceActionClickListener
import br.tv.cdn.nvr.user.User
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rows are read by position from data. userAuthors maps a creator id to a user or to null.
 * topicTitle is shown on every row unless the fetch replaces it.
 */
class MuralAdapter(
    val data: List<MuralDTO>,
    val fragment: FragmentManager,
    val topicTitle: String,
    val userAuthors: MutableMap<String, User?>
) : RecyclerView.Adapter<MuralAdapter.MyViewHolder>() {

    /**
     * Keeps only the inflated row view; the fragment parameter is not stored.
     */
    class MyViewHolder(val rowView: View, fragment: FragmentManager) :
        RecyclerView.ViewHolder(rowView) {

        companion object {
            const val DEFAULT_VIEW_TYPE = 0

            /**
             * Writes 0 to secondsStart before navigating and passes the item under the key
             * "muralDTO". The view's context is cast to AppCompatActivity, so the view must belong
             * to one. addToBackStack lets Back return to the list.
             */
            fun openDetails(details: ThreadDetails, view: View, muralDTO: MuralDTO){
                val edit = PreferenceManager.getDefaultSharedPreferences(view.context).edit()
                edit.putLong("secondsStart", 0)
                edit.apply()

                val bundle = Bundle()
                bundle.putString("muralDTO", muralDTO.toJson())
                details.setArguments(bundle)
                val transaction: FragmentTransaction =
                    (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_container, details, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Rows are recycled, so every text, visibility and listener is set again on each bind.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mural = data[position]
        val rowView: View = holder.rowView
        val container = rowView.findViewById<ConstraintLayout>(R.id.container)
        val notificationTitle = rowView.findViewById<TextView>(R.id.tvNotificationTitle)
        val notificationDescription = rowView.findViewById<TextView>(R.id.tvNotificationText)
        val tvFrameTitle = rowView.findViewById<TextView>(R.id.frame)
        val authorTextView = rowView.findViewById<TextView>(R.id.tvAuthor)
        val buttonResponseBox = rowView.findViewById<CardView>(R.id.response)

        val sharedPreferences =
            rowView.context.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val token = sharedPreferences.getString("token", "")!!

        // Falls back to "admin" when the creator id is absent from the map, maps to null, or has a
        // null or empty username; for example, username "" gives "@admin".
        val authorName = userAuthors[mural.createdBy]?.username?.takeUnless { it.isEmpty() } ?: "admin"

        authorTextView.text = "@${authorName}"

        notificationTitle.text= mural.title
        val fullText = mural.description
        val maxLength = 150

        // A 200-character description shows its first 150 characters plus "...", 153 in all.
        // Exactly 150 characters are shown whole with no button.
        val shouldTruncate = fullText!!.length > maxLength
        val displayText = if (shouldTruncate) {
            fullText.substring(0, maxLength) + "..."
        } else {
            fullText
        }
        notificationDescription.text = displayText

        val buttonReadMore = rowView.findViewById<TextView>(R.id.btnReadMore)
// Logic for "Read More" within the Row
        if (shouldTruncate) {
            buttonReadMore.visibility = View.VISIBLE
            buttonReadMore.setOnClickListener(DeviceActionClickListener(notificationDescription,fullText, buttonReadMore,3))
        } else {
            // GONE hides a button left visible by the row's previous item.
            buttonReadMore.visibility = View.GONE
        }

        tvFrameTitle.text = topicTitle

        if(topicTitle == "Todos"){
            val messageService = MessageService(rowView.context)
            // The topic is fetched off the main thread and its title set back on Main, unless the
            // row was rebound to another item in the meantime.
            (rowView.context as AppCompatActivity).lifecycleScope.launch(Dispatchers.IO) {
                // Stays null when there is no category id, a non-200 status or an exception. The
                // frame title is then set to null, which leaves it empty.
                var topic: TopicDTO? = null

                if (mural.muralCategoryId != null){
                    // For example, category id 7 appends "/category/7" to the mural path.
                    val urlParams= "/category/" + mural.muralCategoryId
                    try {
                        val url = URL("https://api.example/api/nvr-edge/v1/tribes/mural$urlParams")
                        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                        connection.requestMethod = "GET"
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Authorization", "Bearer $token");

                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            val bufferedReader =
                                BufferedReader(InputStreamReader(connection.inputStream))
                            bufferedReader.use { reader ->
                                val response = StringBuffer()
                                var line = bufferedReader.readLine()
                                while (line != null) {
                                    response.append(line)
                                    line = bufferedReader.readLine()
                                }

                                val mapper = jacksonObjectMapper()
                                // readLine drops line breaks, so the joined body is parsed into
                                // TopicDTO as a single line.
                                topic = mapper.readValue<TopicDTO>(response.toString())
                                Log.i("DeviceService:all", "Status: ${connection.responseCode}")
                            }
                        } else if (connection.responseCode == 401 || connection.responseCode == 403) {
                            // A 401 or 403 status ends the session through the service; topic
                            // stays null.
                            messageService.logout()
                        } else {
                            Log.i("DeviceService:all", "Status: ${connection.responseCode}")
                        }

                    } catch (e: Exception) {
                        // Marks requestError in the service's preferences so the failure can be
                        // seen outside this coroutine.
                        messageService.preferences?.edit()!!.putBoolean("requestError",true).apply()
                        Log.i("DeviceService:all", e.message.toString())
                    }
                }
                withContext(Dispatchers.Main) {
                    // The check compares against the position captured at bind time. A row that
                    // was detached gets NO_POSITION, so its result is discarded too.
                    if (holder.bindingAdapterPosition == position) tvFrameTitle.text = topic?.title
                }
            }
        }

        // Only type "post" hides the response box; any other type, including null, shows it with
        // its own click listener.
        if (mural.type == "post"){
            buttonResponseBox.visibility = View.GONE
        }else {
            buttonResponseBox.visibility = View.VISIBLE
            buttonResponseBox.setOnClickListener(MuralClickListener(holder, mural))
        }
        container.setOnClickListener(MuralClickListener(mural,holder))
    }


    /**
     * Inflates without attaching, since RecyclerView adds the row itself. viewType is ignored, so
     * every row uses item_list_frame.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_frame, parent, false)
        return MyViewHolder(view, fragment)
    }
}
