/*
 * Shows a form for setting a new password for one user passed in as JSON, and sends the change
 * through UserNetworkRepository. onCreate decodes the user from the "userDTO" argument and makes
 * the back action pop this fragment. onCreateView hands the save button's listener the progress
 * bar, the button, both password fields, this fragment and the token from default shared
 * preferences. savePassword calls the repository, then switches to the main thread to restore the
 * button, report the result in a toast and, on success, leave the screen.
 */
package br.tv.cdn.nvr.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.MiscClickListener
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdatePassword : Fragment() {

    /**
     * Null when no "userDTO" argument was given; onResume then shows the add-user title, and
     * savePassword returns without sending anything.
     */
    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val userJson = arguments?.getString("userDTO")
        // Gson returns null for a null string, so a missing argument leaves user null instead of
        // failing.
        user = Gson().fromJson(userJson, User::class.java)

        // The callback is tied to this fragment's lifecycle, so it only takes back presses while
        // the fragment is started and goes away with it.
        val callback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            parentFragmentManager.popBackStack()
        }
        callback.isEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val actionBar = (getActivity() as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val rootView = inflater.inflate(R.layout.update_password, container, false)

        val pbCreateControl: ProgressBar = rootView.findViewById(R.id.progressBarUpdate)
        val etPassword: EditText = rootView.findViewById(R.id.etPassword)
        val etConfirmPassword: EditText = rootView.findViewById(R.id.etConfirmPassword)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The token is read once, when the view is created; a missing key gives an empty string,
        // which the listener receives as is.
        val token = sharedPrefs.getString("token", "")

        val btnCreateUpdate: MaterialButton = rootView.findViewById(R.id.btn_create_update_user)
        btnCreateUpdate.setOnClickListener(
            UpdatePasswordClickListener(
                pbCreateControl,
                btnCreateUpdate,
                this,
                etPassword,
                etConfirmPassword,
                token
            )
        )

        val btnCancelGroup: MaterialButton = rootView.findViewById(R.id.btn_cancel_user)
        btnCancelGroup.setOnClickListener(MiscClickListener(this, 2))

        return rootView
    }

    override fun onResume() {
        super.onResume()
        val newTitle: String = ( if(user == null ) getString(R.string.add_user) else getString(R.string.update_user) )
        (getActivity() as MainActivity).setActionBarTitle(newTitle)
    }

    suspend fun savePassword(token: String?, passDTO: PassDTO, pbCreateControl: ProgressBar, btnUserPassword: MaterialButton){
        val repository = UserNetworkRepository(requireContext(), token!!)
        // Without a loaded user there is nothing to update
        val currentUser = user ?: return
        val updatePassword = repository.updatePassword(passDTO, currentUser.id)

        // The result is handled on the main thread because the toasts, view visibility and back
        // stack must be changed there; a non-null result counts as success.
        withContext(Dispatchers.Main) {
            if (updatePassword != null){
                pbCreateControl.visibility = View.GONE
                btnUserPassword.visibility = View.VISIBLE
                Toast.makeText(
                    requireContext(),
                    getString(R.string.password_has_updated),
                    Toast.LENGTH_LONG
                ).show()
                parentFragmentManager.popBackStack()
            } else {
                // On failure the screen stays open and the button comes back, so the typed
                // passwords can be sent again.
                Toast.makeText(
                    requireContext(),
                    getString(R.string.error_update_password),
                    Toast.LENGTH_LONG
                ).show()
                pbCreateControl.visibility = View.GONE
                btnUserPassword.visibility = View.VISIBLE
            }
        }
    }


}
