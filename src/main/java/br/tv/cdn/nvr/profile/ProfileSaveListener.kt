/*
 * Validates the profile edit form on click. If it passes, it builds a UserCreationDTO and hands
 * it, with a preferences editor, to ProfileUpdateFragment.saveProfileRoutine on the IO dispatcher.
 * Username and name are checked first, then email, CPF document and CEP postal code in that order.
 * Only the first failing check sets an error, and a failure saves nothing.
 */
package br.tv.cdn.nvr.profile

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.user.UserCreationDTO
import br.tv.cdn.nvr.user.UserNetworkRepository
import br.tv.cdn.nvr.utils.validation.CEPValidator
import br.tv.cdn.nvr.utils.validation.CPFValidator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfileSaveListener(private val fragment:ProfileUpdateFragment,
                          val username:EditText,
                          val name:EditText,
                          val email:EditText,
                          val document:EditText,
                          val postal_code:EditText,
                          val is_admin:Switch,
                          val camAccess:Switch,
                          val address:EditText,
                          val is_active:Switch,
                          val repository: UserNetworkRepository
)
    :View.OnClickListener
{
    override fun onClick(v: View?) {

        val requiredEditTexts = listOf(username, name)
        val errorMessage = fragment.getString(R.string.need_fill_this_field)

        // Every empty required field is marked at once, so with both username and name empty both
        // get the error, not just the first.
        requiredEditTexts.filter { it.length() == 0 }
            .forEach { editText -> editText.error = errorMessage }

        // Optional fields are validated only when non-blank and only after the required ones pass.
        // For example, name "Ana", username "ana" and email "abc" set the email error and skip the
        // document and postal-code checks.
        if (requiredEditTexts.any { it.length() == 0 }) {
            Toast.makeText(fragment.context, fragment.getString(R.string.have_fields), Toast.LENGTH_LONG).show()
        } else if(!android.util.Patterns.EMAIL_ADDRESS
                .matcher(email.text.toString()).matches() && !email.text.toString().isBlank()) {
            email.error = fragment.getString(R.string.invalid_email)
        } else if(!CPFValidator.isValidCpf(document.text.toString()) && !document.text.toString().isBlank()) {
            document.error = fragment.getString(R.string.invalid_document)
        } else if(!CEPValidator.isValidCep(postal_code.text.toString()) && !postal_code.text.toString().isBlank()) {
            postal_code.error = fragment.getString(R.string.invalid_postal_code)
        } else {

            // Empty username, name, email and address text is sent as null rather than as an
            // empty string.
            val newUser = UserCreationDTO(
                name.text.toString().takeIf { it != "" },
                email.text.toString().takeIf { it != "" },
                is_active.isChecked,
                username.text.toString().takeIf { it != "" },
                is_admin.isChecked,
                document.text.toString().takeIf { name.text.toString() != "" },
                postal_code.text.toString().takeIf { name.text.toString() != "" },
                address.text.toString().takeIf { it != "" },
                camAccess.isChecked,
                null
            )
            // The editor is created here on the click's thread and handed over without changes.
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
            val editor = sharedPrefs.edit()
            // Running in the fragment's lifecycleScope cancels the save if the fragment's
            // lifecycle is destroyed before it finishes.
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.saveProfileRoutine(repository, newUser, editor)
            }
        }
    }

}
