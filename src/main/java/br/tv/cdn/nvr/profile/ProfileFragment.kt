/*
 * Shows the signed-in user's profile from default shared preferences and wires its buttons. Values
 * are read once in onCreate and placed into the views in onCreateView. The logout button goes to
 * MiscClickListener with action 1. The edit button opens ProfileUpdateFragment through
 * ProfileActionListener only when an internet connection is reported; otherwise the button is
 * hidden and a toast is shown.
 */
package br.tv.cdn.nvr.profile

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.MiscClickListener

class ProfileFragment : Fragment() {

    val TAG = "ProfileFragment"
    private var username:String? = ""
    private var email:String? = ""
    private var name:String? = ""

    /**
     * A missing key yields the default empty string; these values are read before super.onCreate
     * runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        sharedPreferences.getBoolean("is_admin", false)
        this.username = sharedPreferences.getString("username", "")
        this.name = sharedPreferences.getString("name", "")
        this.email = sharedPreferences.getString("email", "")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container:
        ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        val usernameText = view.findViewById<TextView>(R.id.tvUsernameProfile)
        val emailText = view.findViewById<TextView>(R.id.tvEmailProfile)

        // The display name is preferred: name "" with username "ana" shows "ana", while name "Ana"
        // shows "Ana".
        usernameText.text = name
        if(name == "") {
            usernameText.text = username
        }
        emailText.text = email
        val buttonLogout = view.findViewById<Button>(R.id.btnLogout)
        buttonLogout.setOnClickListener( MiscClickListener(this, 1) )


        val buttonEdit = view.findViewById<Button>(R.id.btn_user_edit)

        // This throws ClassCastException unless the inflated view's context is an
        // AppCompatActivity, which becomes ProfileActionListener's target for its fragment
        // transaction.
        val activity = view.context as AppCompatActivity
        if(MainActivity().hasInternetConnection(view.context)) {
            buttonEdit.setOnClickListener(
                ProfileActionListener(
                    this,
                    activity,
                    0
                )
            )
        } else {
            val toast = Toast.makeText(
                context,
                getString(R.string.no_internet_connection),
                Toast.LENGTH_SHORT
            )
            val textView = view.findViewById<TextView>(android.R.id.message)
            textView?.setBackgroundColor(Color.WHITE)
            toast.show()
            // GONE hides the button and frees its layout space, and the connection is checked only
            // when the view is created, so it stays hidden until the view is rebuilt.
            buttonEdit.visibility = View.GONE
        }

        return view

    }

    /**
     * The title is set on every resume, so it is restored when coming back here, e.g. by Back from
     * the editor; the host must be MainActivity or the cast throws.
     */
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).setActionBarTitle(getString(R.string.profile))

    }
}
