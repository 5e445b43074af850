/*
 * Shows one mural in detail. onCreate reads the admin flag from default shared preferences and
 * parses the MuralDTO JSON passed in the muralDTO argument. onCreateView then fills the title, the
 * reformatted update time and the description from it. The update button is shown only to admins,
 * and the host activity must be a MainActivity.
 */
package br.tv.cdn.nvr.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.text.SimpleDateFormat
import java.util.Date

class PostDetails : Fragment() {
    var mural:MuralDTO? = null
    var isAdmin:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        //Check is admin
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults to false when the preference was never written, which hides the update button.
        isAdmin = prefs.getBoolean("is_admin", false)

        //Load mural details
        val muralJsonString: String? = arguments?.getString("muralDTO")
        // mural is set here so that every view field filled in onCreateView can read from it.
        mural = jacksonObjectMapper().readValue<MuralDTO>(muralJsonString.toString())
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val mainActivity = activity as MainActivity
        mainActivity.setActionBarTitle(mural?.title)
        val view = inflater.inflate(R.layout.post_details, container, false)

        val title = view.findViewById<TextView>(R.id.title)
        val date_user = view.findViewById<TextView>(R.id.update_at)
        val message = view.findViewById<TextView>(R.id.message)
        val dateString = mural?.updatedAt
        title.text = mural?.title
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // The T becomes a space and everything from the first dot is dropped, so a value shaped
        // like yyyy-MM-ddTHH:mm:ss.SSS turns into yyyy-MM-dd HH:mm:ss to match sdf, and is then
        // reprinted as dd/MM/yy HH:mm.
        val date = sdf.parse(
            dateString?.replace("T", " ")
                ?.split(".")?.get(0) ?: "")
        val newSdf = SimpleDateFormat("dd/MM/yy HH:mm")
        val newDate = date?.let { Date(it.time) }
        val formattedDate = newDate?.let { newSdf.format(it) }
        date_user.text = getString(R.string.send_on)+" "+formattedDate
        message.text = mural?.description

        val update_button = view.findViewById<Button>(R.id.update)
        // Hiding the button is the only admin check here, since the listener below is attached in
        // both cases.
        if(!isAdmin){
            update_button.visibility = View.GONE
        }
        update_button.setOnClickListener(NavigationClickListener(2,view,this))

        return view
    }
}
