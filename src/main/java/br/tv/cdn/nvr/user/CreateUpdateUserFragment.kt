/*
 * Shows a form that either creates a user or edits an existing one, and offers delete, cancel and
 * change-password actions. onCreate decodes the user from the "userDTO" JSON argument and reads
 * the "is_admin" preference. onCreateView then fills or hides the widgets from those two values
 * and wires the button listeners. A click validates the form, builds a UserCreationDTO and
 * launches an IO coroutine that calls UserNetworkRepository, then switches to Main to show a toast
 * and restore the button. Every navigation in this class goes through openFragmentWithUser, which
 * passes the current user on as JSON to the next screen.
 */
package br.tv.cdn.nvr.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.utils.MaskEditUtil

import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateUpdateUserFragment : Fragment() {

    /**
     * Null means create mode. It is set once in onCreate, and the click coroutines read it again
     * when they run.
     */
    internal var user: User? = null
    /**
     * Read from preferences in onCreate and defaults to false; when false, the getMe callback
     * turns the form into a read-only view.
     */
    private var isAdmin = false

    companion object {
        /**
         * Sits in the companion so the suspend helpers can restore a button with it; it touches
         * views, so callers invoke it on the Main dispatcher.
         */
        fun showButtonHideProgress(progressBar: ProgressBar, button: Button) {
            progressBar.visibility = View.GONE
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Marks every empty field with the error, not just the first one; map is used only for that
     * side effect. The result is true only when no field was empty. For example, an empty name and
     * a filled email give a list of one Unit, so the method returns false.
     */
    internal fun validateRequiredFields(requiredFields: List<EditText>): Boolean {
        val requiredErrorMsg = getString(R.string.empty_field)
        return requiredFields
            .filter { it.text.isEmpty() }
            .map { it.error = requiredErrorMsg }
            .isEmpty()
    }

    internal fun openFragmentWithUser(destinationFragment: Fragment) {
        // In create mode the key is stored with a null value, because user?.let yields null.
        val bundle = Bundle().apply { putString("userDTO", user?.let { Gson().toJson(it) }) }
        destinationFragment.arguments = bundle
        (view?.context as AppCompatActivity).supportFragmentManager.beginTransaction().apply {
            replace(R.id.nav_container, destinationFragment, null)
            addToBackStack(null)
            commit()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment is not attached to an AppCompatActivity.
        val hostActivity = (activity as AppCompatActivity?)!!
        hostActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val view = inflater.inflate(R.layout.fragment_user_register, container, false)
        val userName = view.findViewById<EditText>(R.id.etName)
        val userEmail = view.findViewById<EditText>(R.id.etEmail)
        val username = view.findViewById<EditText>(R.id.etUsername)
        val userAddress = view.findViewById<EditText>(R.id.etAddress)
        val userCep = view.findViewById<EditText>(R.id.etCep)
        val userCpf = view.findViewById<EditText>(R.id.etCpf)
        val title = view.findViewById<MaterialTextView>(R.id.title)
        val isActiveCheck = view.findViewById<Switch>(R.id.switch_is_active)
        val isAdminCheck = view.findViewById<Switch>(R.id.switch_is_admin_user)
        val adminAccessCheck = view.findViewById<Switch>(R.id.switch_admin_cam_access)
        val createUpdateUserBtn = view.findViewById<Button>(R.id.btn_create_update_user)
        val deleteBtnContainer = view.findViewById<LinearLayout>(R.id.btn_delete_user_container)
        val deleteUserBtn = view.findViewById<Button>(R.id.btn_delete_user)
        val cancelBtn = view.findViewById<Button>(R.id.btn_cancel_user)
        val changePassword = view.findViewById<Button>(R.id.change_pass)
        val passWordContainer = view.findViewById<LinearLayout>(R.id.passContainer)
        val password = view.findViewById<EditText>(R.id.etPassword)
        val confirm = view.findViewById<EditText>(R.id.etConfirmPassword)
        val mProgressBarDelete = view.findViewById<ProgressBar>(R.id.progressBarDelete)
        val mProgressBarUpdate = view.findViewById<ProgressBar>(R.id.progressBarUpdate)


        userCpf.addTextChangedListener(MaskEditUtil.mask(userCpf, "###.###.###-##"))
        userCep.addTextChangedListener(MaskEditUtil.mask(userCep, "#####-###"))

        val token =
            PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("token", "")

        // Mirrors user != null when the view is built; it decides which fields are required and
        // whether the update progress bar is shown.
        var isEdit = false;
        user?.let {
            userName.setText(it.name)
            userEmail.setText(it.email)
            username.setText(it.username)
            // The !! on this flag and the two admin flags below throws if the decoded JSON lacked
            // them.
            isActiveCheck.isChecked = it.isActive!!
            createUpdateUserBtn.text = getString(R.string.update_user)
            userAddress.setText(it.address)
            // Stored values lose their dashes and dots before being set into fields that carry the
            // masks added above.
            userCep.setText(it.cep?.replace("-", ""))
            userCpf.setText(it.cpf?.replace("-", "")?.replace(".", ""))
            isAdminCheck.isChecked = it.isAdminUser!!
            adminAccessCheck.isChecked = it.adminCamAccess!!
            title.text = getString(R.string.update_user_lower)
            isEdit = true
        } ?: run {
            isActiveCheck.visibility = View.GONE
            changePassword.visibility = View.GONE
            passWordContainer.visibility = View.VISIBLE
            title.text = getString(R.string.create_user)
        }

        deleteUserBtn.setOnClickListener {
            // The button stays hidden until deleteUserAndNotify restores it on the Main
            // dispatcher.
            deleteUserBtn.visibility = View.GONE
            mProgressBarDelete.visibility = View.VISIBLE
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                deleteUserAndNotify(token!!, this@CreateUpdateUserFragment, mProgressBarDelete, deleteUserBtn)
            }
        }
        // One repository is shared by the save click and the getMe call below.
        val repository = UserNetworkRepository(requireContext(), token!!)
        createUpdateUserBtn.setOnClickListener {
            createUpdateUserBtn.visibility = View.GONE
            // Only edit mode shows a spinner. In create mode both the button and the spinner are
            // hidden until a result handler or the validation branch shows the button again.
            when (true) {
                isEdit -> mProgressBarUpdate.visibility = View.VISIBLE
                else -> mProgressBarUpdate.visibility = View.GONE
            }

            val isPasswordSame = password.text.toString() == confirm.text.toString()
            // Create mode also requires both password fields; edit mode checks only name, email
            // and username.
            val fieldsToValidateIfNotEditing = listOf(userName, userEmail, username, password, confirm)
            val fieldsToValidateIfEditing = listOf(userName, userEmail, username)
            val isRequiredFieldsAllRight = when (isEdit) {
                true -> validateRequiredFields(fieldsToValidateIfEditing)
                else -> validateRequiredFields(fieldsToValidateIfNotEditing)
            }

            // Example: in create mode with all fields filled but password "a" and confirm "b",
            // isPasswordSame is false. Control falls to the else branch, skips isEdit, and the
            // !isPasswordSame case marks the password field and shows the button again.
            when (true) {

                (isRequiredFieldsAllRight && (isEdit || isPasswordSame)) -> {
                    val isAdmin = isAdminCheck.isChecked
                    val isCameraAdmin = adminAccessCheck.isChecked
                    val active = isActiveCheck.isChecked
                    // Arguments are positional, so their order must match the UserCreationDTO
                    // constructor. In edit mode the password text is sent as typed, even when
                    // empty.
                    val createUserDTO = UserCreationDTO(
                        userName.text.toString(),
                        userEmail.text.toString(),
                        active,
                        username.text.toString(),
                        isAdmin,
                        userCpf.text.toString(),
                        userCep.text.toString(),
                        userAddress.text.toString(),
                        isCameraAdmin,
                        password.text.toString()
                    )

                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        when (true) {
                            (user != null) -> {
                                updateUserAndNotify(
                                    repository,
                                    createUserDTO,
                                    user!!,
                                    this@CreateUpdateUserFragment,
                                    mProgressBarUpdate,
                                    createUpdateUserBtn
                                )
                            }

                            else -> {
                                createUserAndNotify(
                                    repository,
                                    createUserDTO,
                                    this@CreateUpdateUserFragment,
                                    mProgressBarUpdate,
                                    createUpdateUserBtn
                                )
                            }
                        }
                    }
                }

                else -> when (true) {
                    // Empty fields were already marked by validateRequiredFields, so this branch
                    // only restores the button.
                    isEdit -> {
                        mProgressBarUpdate.visibility = View.GONE
                        createUpdateUserBtn.visibility = View.VISIBLE
                    }
                    !isPasswordSame -> {
                        password.error = getString(R.string.password_must_be_equals)
                        createUpdateUserBtn.visibility = View.VISIBLE
                    }
                    else -> {
                        mProgressBarUpdate.visibility = View.GONE
                        createUpdateUserBtn.visibility = View.VISIBLE
                    }
                }


            }
        }

        cancelBtn.setOnClickListener { openFragmentWithUser(UsersFragment()) }

        changePassword.setOnClickListener { openFragmentWithUser(UpdatePassword()) }

        // Fazendo a chamada de forma assíncrona
        lifecycleScope.launch(Dispatchers.IO) {
            val me = repository.getMe()
            withContext(Dispatchers.Main) {
                // The delete section is hidden when the form shows the signed-in account itself,
                // and in create mode.
                if (me?.id == user?.id || !isEdit) {
                    deleteBtnContainer.visibility = View.GONE
                }

                // Non-admins get a read-only view: the identity fields are disabled, and the other
                // inputs and every action button are hidden.
                if(!isAdmin){
                    deleteUserBtn.visibility = View.GONE
                    cancelBtn.visibility = View.GONE
                    changePassword.visibility = View.GONE
                    isActiveCheck.visibility = View.GONE
                    isAdminCheck.visibility = View.GONE
                    adminAccessCheck.visibility = View.GONE
                    userName.isEnabled = false
                    userEmail.isEnabled = false
                    username.isEnabled = false
                    userAddress.visibility = View.GONE
                    userCep.visibility = View.GONE
                    userCpf.visibility = View.GONE
                    adminAccessCheck.visibility = View.GONE
                    createUpdateUserBtn.visibility = View.GONE
                }
            }
        }


        return view
    }

    /**
     * Builds its own repository from the token, and returns before any network or UI work when the
     * fragment holds no user.
     */
    private suspend fun deleteUserAndNotify(
        token: String,
        parentFragment: CreateUpdateUserFragment,
        mProgressBarDelete: ProgressBar,
        deleteUserBtn: Button
    ) {
        val repository = UserNetworkRepository(parentFragment.requireContext(),token)
        val response = repository.deleteUser((parentFragment.user ?: return).id)
        // A non-null response counts as success and leads back to UsersFragment; null restores the
        // button and shows a failure toast.
        withContext(Dispatchers.Main) {
            when (true) {
                (response != null) -> {
                    mProgressBarDelete.visibility = View.GONE
                    deleteUserBtn.visibility = View.VISIBLE
                    parentFragment.openFragmentWithUser(UsersFragment())
                }

                else -> {
                    withContext(Dispatchers.Main) {
                        mProgressBarDelete.visibility = View.GONE
                        deleteUserBtn.visibility = View.VISIBLE
                        Toast.makeText(
                            parentFragment.requireContext(),
                            parentFragment.getString(R.string.not_possible_delete_user),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * A non-null response counts as success: it shows a toast, restores the button, and navigates
     * to UsersFragment while the fragment still holds a user. Null shows a failure toast and
     * restores the button so the form can be resubmitted.
     */
    internal suspend fun updateUserAndNotify(
        repository: UserNetworkRepository,
        user: UserCreationDTO,
        oldUser: User,
        parentFragment: CreateUpdateUserFragment,
        mProgressBarUpdate: ProgressBar,
        createUpdateUserBtn: Button
    ) {
        val response = repository.updateUser(user, oldUser.id)
        withContext(Dispatchers.Main) {
            when (true) {
                (response != null) -> {
                    Toast.makeText(
                        parentFragment.requireContext(),
                        parentFragment.getString(R.string.user_suceful_updated),
                        Toast.LENGTH_LONG
                    ).show()
                    showButtonHideProgress(mProgressBarUpdate, createUpdateUserBtn)

                    parentFragment.user?.let { parentFragment.openFragmentWithUser(UsersFragment()) }
                }

                else -> {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            parentFragment.requireContext(),
                            parentFragment.getString(R.string.not_possible_update_user),
                            Toast.LENGTH_LONG
                        ).show()
                        showButtonHideProgress(mProgressBarUpdate, createUpdateUserBtn)
                    }
                }
            }
        }
    }

    /**
     * On success it navigates to UsersFragment first, then shows the toast and restores the
     * button; null shows a failure toast and restores the button.
     */
    internal suspend fun createUserAndNotify(
        repository: UserNetworkRepository,
        user: UserCreationDTO,
        parentFragment: CreateUpdateUserFragment,
        mProgressBarUpdate: ProgressBar,
        createUpdateUserBtn: Button
    ) {
        val response = repository.createUser(user)
        withContext(Dispatchers.Main) {
            when (true) {
                (response != null) -> {
                    parentFragment.openFragmentWithUser(UsersFragment())
                    Toast.makeText(
                        parentFragment.requireContext(),
                        parentFragment.getString(R.string.user_suceful_created),
                        Toast.LENGTH_LONG
                    ).show()
                    showButtonHideProgress(mProgressBarUpdate, createUpdateUserBtn)
                }

                else -> {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            parentFragment.requireContext(),
                            parentFragment.getString(R.string.not_possible_create_user),
                            Toast.LENGTH_LONG
                        ).show()
                        showButtonHideProgress(mProgressBarUpdate, createUpdateUserBtn)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        val userDTO = bundle?.getString("userDTO")
        // With no argument, userDTO is null, and Gson returns null for null input, which leaves
        // the fragment in create mode.
        user = Gson().fromJson(userDTO, User::class.java)

        // The callback is bound to this fragment's lifecycle, so while the fragment is active Back
        // opens UsersFragment instead of the default back behaviour.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            onBackPressed = {
                openFragmentWithUser(UsersFragment())
            }).apply {
            isEnabled = true
        }

        // Read here so onCreateView and onResume see the flag; a missing preference means
        // non-admin.
        isAdmin = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("is_admin", false)
    }


    override fun onResume() {
        super.onResume()
        // Admins see the add or update title depending on the mode, while non-admins always see
        // the details title.
        var title = getString(if (user == null) R.string.add_user else R.string.update_user)
        if(!isAdmin){
            title = getString(R.string.user_details)
        }
        (activity as MainActivity).setActionBarTitle(title)
    }
}
