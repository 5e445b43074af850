/*
 * Lists messages in a RecyclerView, each row showing the text, its reformatted update time, the
 * author handle and a responses marker. Tapping a row's info area sets the showButton preference
 * and swaps in a MessageDetails fragment, given the message as JSON, into nav_container on the
 * back stack. The marker appears only when the adapter was built with showResponses and the
 * message has at least one response.
 */
package br.tv.cdn.nvr.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResponseAdapter(
    private val data: List<MessageDTOAuthor>,
    private val fragmentManager: FragmentManager,
    private val showResponses: Boolean,
) : RecyclerView.Adapter<ResponseAdapter.MyViewHolder>() {

    class MyViewHolder(val rowView: View, fragment: FragmentManager) :
        RecyclerView.ViewHolder(rowView) {
        companion object {
            @JvmField
            val viewType = 0
        }
    }

    override fun getItemCount() = data.size

    /**
     * Every child view is looked up again on each bind, because the holder keeps only the row
     * view.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = data[position]
        val rowView = holder.rowView

        val container = rowView.findViewById<View>(R.id.container)
        val title =  rowView.findViewById<TextView>(R.id.tvNotificationTitle)
        val text =  rowView.findViewById<TextView>(R.id.tvNotificationText)
        val progressBar = rowView.findViewById<ProgressBar>(R.id.progressBar2)
        val response = rowView.findViewById<LinearLayout>(R.id.response)
        val infoContainer = rowView.findViewById<LinearLayout>(R.id.info_container)
        val tvAuthor = rowView.findViewById<TextView>(R.id.tvAuthor)

        title.setText(item.message)
        progressBar.visibility = View.GONE

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // This is the same conversion as in PostDetails: the T becomes a space and everything from
        // the first dot is dropped before parsing with yyyy-MM-dd HH:mm:ss.
        val date = sdf.parse(
            item.updatedAt?.replace("T", " ")
                ?.split(".")?.get(0) ?: "")
        val newSdf = SimpleDateFormat("dd/MM/yy HH:mm")
        val newDate = date?.let { Date(it.time) }
        val formattedDate = newDate?.let { newSdf.format(it) }

        text.setText(rowView.context.getString(R.string.send_on)+" "+formattedDate)

        // Kotlin turns a null createdBy into @null here, and the check below replaces it, like an
        // empty one, with @admin.
        tvAuthor.text = "@"+item.createdBy
        if(item.createdBy.isNullOrEmpty()) {
            tvAuthor.text = "@admin"
        }



        infoContainer.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                openMessageDetails(holder, item)
            }
        }

        // numberOfResponses must be non-null, because !! throws otherwise; a count of 0 or a false
        // showResponses both hide the marker.
        if (item.numberOfResponses!! <= 0 || !showResponses) {
            response.visibility = View.GONE
        } else {
            response.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_response, parent, false)
        return MyViewHolder(view, fragmentManager)
    }

    /**
     * The transaction uses the fragment manager of the activity behind the row's context rather
     * than the adapter's fragmentManager, so that context must be an AppCompatActivity.
     */
    private fun openMessageDetails(holder: MyViewHolder, item: MessageDTOAuthor){

        val fragment: Fragment = MessageDetails()

        val rowView = holder.rowView
        val preferences = PreferenceManager.getDefaultSharedPreferences(rowView.context)
        val editor = preferences.edit()
        // The value is saved with apply, which writes to disk in the background, while reads in
        // memory see it at once.
        editor.putBoolean("showButton", true)
        editor.apply()

        val bundle = Bundle()
        bundle.putString("messageDTO", item.toJson())
        fragment.arguments = bundle

        (rowView.context as AppCompatActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.nav_container, fragment, null)
            .addToBackStack(null)
            .commit()
    }

}
