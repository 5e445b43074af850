/*
 * onCreateView wires the form: masks on the CPF and CEP fields, a save listener holding every
 * field, delete and navigation listeners told apart by numeric codes, and a background getMe whose
 * result fills the form and becomes user. user is the only state the methods share.
 * replaceWithFragment sends it as JSON and the two routines need its id, so before getMe returns,
 * or when it returns null, saving and deleting send nothing and only show their failure toasts.
 * The routines make their network call on the caller's dispatcher and switch to the main thread
 * for the result.
 */
package br.tv.cdn.nvr.profile

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.user.User
import br.tv.cdn.nvr.user.UserCreationDTO
import br.tv.cdn.nvr.user.UserNetworkRepository
import br.tv.cdn.nvr.utils.MaskEditUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Edits the signed-in user's own data: save, delete the account, open the users or the password screen. */
class ProfileUpdateFragment : Fragment() {

    /** The signed-in user as the service returned it; null until loaded. */
    private var user: User? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_user_profile_update, container, false)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The repository holds the token read at this moment, and every listener below shares this
        // one instance.
        val repository = UserNetworkRepository(requireContext(), prefs.getString("token", "") ?: "")
        val username = view.findViewById<EditText>(R.id.etUsername)
        val name = view.findViewById<EditText>(R.id.etName)
        val email = view.findViewById<EditText>(R.id.etEmail)
        val cpf = view.findViewById<EditText>(R.id.etCpf)
        val cep = view.findViewById<EditText>(R.id.etCep)
        val address = view.findViewById<EditText>(R.id.etAddress)
        val isActive = view.findViewById<Switch>(R.id.switch_is_active)
        val isAdmin = view.findViewById<Switch>(R.id.switch_is_admin_user)
        val camAccess = view.findViewById<Switch>(R.id.switch_admin_cam_access)
        val usersButton = view.findViewById<Button>(R.id.btn_users)
        cpf.addTextChangedListener(MaskEditUtil.mask(cpf, "###.###.###-##"))
        cep.addTextChangedListener(MaskEditUtil.mask(cep, "#####-###"))

        view.findViewById<Button>(R.id.btn_save_profile).setOnClickListener(
            ProfileSaveListener(this, username, name, email, cpf, cep, isAdmin, camAccess, address, isActive, repository))
        view.findViewById<Button>(R.id.btn_delete_profile).setOnClickListener(ProfileActionListener(this, repository, 1))
        usersButton.setOnClickListener(ProfileNavListener(this, 0))
        // Codes 0 and 1 tell ProfileNavListener which button it serves: the users button or the
        // password button.
        view.findViewById<Button>(R.id.change_pass).setOnClickListener(ProfileNavListener(this, 1))
        // Only admins manage users and the account flags.
        if (!prefs.getBoolean("is_admin", false)) {
            // GONE removes them from the layout; the save listener still holds these switches,
            // which keep whatever values getMe loads.
            listOf(usersButton, isActive, isAdmin, camAccess).forEach { it.visibility = View.GONE }
        }

        // lifecycleScope cancels this load if the fragment is destroyed before getMe returns.
        lifecycleScope.launch(Dispatchers.IO) {
            val me = repository.getMe()
            withContext(Dispatchers.Main) {
                // A null result leaves user null and the form empty; return@withContext ends only
                // this block.
                user = me ?: return@withContext
                username.setText(me.username)
                name.setText(me.name)
                email.setText(me.email)
                // Separators are removed before the masked fields get the text: "123.456.789-01"
                // is set as "12345678901", and "12345-678" as "12345678".
                cpf.setText(me.cpf?.replace("-", "")?.replace(".", ""))
                cep.setText(me.cep?.replace("-", ""))
                address.setText(me.address)
                // Null flags count as false, so they show unchecked.
                isActive.isChecked = me.isActive == true
                isAdmin.isChecked = me.isAdminUser == true
                camAccess.isChecked = me.adminCamAccess == true
            }
        }
        return view
    }

    override fun onResume() {
        // The title is set on every resume, so it comes back when returning from the screens this
        // one opens.
        super.onResume()
        (activity as MainActivity).setActionBarTitle(getString(R.string.profile))
    }

    /** Opens the screen with the signed-in user as its "userDTO", keeping this one on the back stack. */
    fun replaceWithFragment(fragment: Fragment) {
        fragment.arguments = Bundle().apply { putString("userDTO", user?.let { Gson().toJson(it) }) }
        // Because this form is on the back stack, returning to it rebuilds its view, and
        // onCreateView loads getMe again.
        parentFragmentManager.beginTransaction().replace(R.id.nav_container, fragment, null).addToBackStack(null).commit()
    }

    /** Sends the profile; on success the stored name, email and username follow and the profile shows again. */
    suspend fun saveProfileRoutine(repository: UserNetworkRepository, dto: UserCreationDTO, editor: SharedPreferences.Editor) {
        val saved = user?.let { repository.updateUser(dto, it.id) }
        withContext(Dispatchers.Main) {
            if (saved != null) {
                // The stored copies take the values the server returned, not the ones typed in the
                // form.
                editor.putString("userData", Gson().toJson(saved)).putString("name", saved.name)
                    .putString("email", saved.email).putString("username", saved.username).apply()
                Toast.makeText(requireContext(), getString(R.string.user_suceful_updated), Toast.LENGTH_LONG).show()
                // The profile screen opens on top, and this form stays on the back stack.
                replaceWithFragment(ProfileFragment())
            } else {
                Toast.makeText(requireContext(), getString(R.string.not_possible_update_user), Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Deletes the signed-in account; the session ends with it. */
    suspend fun deleteUserRoutine(repository: UserNetworkRepository) {
        val deleted = user?.let { repository.deleteUser(it.id) }
        withContext(Dispatchers.Main) {
            // Any non-null deleteUser result counts as success.
            if (deleted != null) MainActivity().logout(requireContext())
            else Toast.makeText(requireContext(), getString(R.string.not_possible_delete_user), Toast.LENGTH_LONG).show()
        }
    }
}
