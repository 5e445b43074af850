/*
 * Validates the user form of CreateUpdateUserFragment on a save click and sends the result as a
 * UserCreationDTO. The click first swaps the save button for the progress bar. Each failed check
 * then sets a field error or shows a Toast, swaps them back through showButtonHideProgress and
 * returns. Password checks run only while updateFlag.element is false; login and name are always
 * required, while email, document and postal code are checked only when filled. A passing form is
 * sent on Dispatchers.IO in the fragment's lifecycleScope, as an update when fragment.user is set
 * and as a creation otherwise.
 */
package br.tv.cdn.nvr.user

import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.utils.validation.CEPValidator
import br.tv.cdn.nvr.utils.validation.CPFValidator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveUserClickListener(
    private val progressBar: ProgressBar,
    private val saveButton: Button,
    private val updateFlag: Ref.BooleanRef,
    private val passwordField: EditText,
    private val fragment: CreateUpdateUserFragment,
    private val confirmPasswordField: EditText,
    private val loginField: EditText,
    private val nameField: EditText,
    private val emailField: EditText,
    private val documentField: EditText,
    private val postalCodeField: EditText,
    private val enabledSwitch: Switch,
    private val adminSwitch: Switch,
    private val addressField: EditText,
    private val camAccessSwitch: Switch,
    private val userNetworkRepository: UserNetworkRepository
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Desabilitar os botões
        progressBar.visibility = View.VISIBLE
        // Hiding the button at once keeps a second tap from starting another save while this one
        // runs; on the success path this method leaves the progress bar showing and the button
        // hidden.
        saveButton.visibility = View.GONE

        // When updateFlag.element is true the password fields are skipped entirely, so the form
        // can be saved with them left empty.
        if (!updateFlag.element) {
            // Verificando se campos obrigatorios foram preenchidos
            if (passwordField.text.toString() == "") {
                passwordField.error = fragment.getString(R.string.obrigatory_field_password)

                // Habilitar novamente os botões
                CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
                return
            }

            val password = passwordField.text.toString()
            val confirmPassword = confirmPasswordField.text.toString()

            val listWithWrongFields: ArrayList<EditText> = arrayListOf()
            val listPasswordFields = listOf(passwordField, confirmPasswordField)
            val errorMessage = fragment.getString(R.string.password_not_match)
            listPasswordFields.forEach {
                // The mismatch test does not depend on the field, so both fields are marked or
                // neither is; for example "abc" against "abd" flags both with password_not_match.
                if (password != confirmPassword) listWithWrongFields.add(it)
            }
            listWithWrongFields.forEach {
                it.error = errorMessage
            }
            if (listWithWrongFields.isNotEmpty()) {
                Toast.makeText(
                    fragment.context,
                    fragment.getString(R.string.password_not_match),
                    Toast.LENGTH_LONG
                ).show()
                // Habilitar novamente os botões
                CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
                return
            }

            // Verificar se campos relacionados a senha estão preenchidos
            if (!fragment.validateRequiredFields(listOf(passwordField))) {
                Toast.makeText(
                    fragment.context,
                    fragment.getString(R.string.have_fields),
                    Toast.LENGTH_LONG
                ).show()
                // Habilitar novamente os botões
                CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
                return
            }
        }

        // Verificarem se campos obrigatorios de usuário estão preenchidos
        val userFieldsFilled = fragment.validateRequiredFields(listOf(loginField, nameField))

        if (!userFieldsFilled) {
            Toast.makeText(
                fragment.context,
                fragment.getString(R.string.have_fields),
                Toast.LENGTH_LONG
            ).show()
            // Habilitar novamente os botões
            CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
            return
        }

        // Verificar se campos opcionais estão preenchidos da forma correta
        // Verificar Email
        if (emailField.text.toString() != "") {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailField.text.toString()).matches()) {
                emailField.error = fragment.getString(R.string.invalid_email)
                // Habilitar novamente os botões
                CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
                return
            }
        }

        // Verificar CPF
        if (!CPFValidator.isValidCpf(documentField.text.toString())) {
            // A blank document passes even though the validator rejects it; only non-blank text
            // that fails CPFValidator.isValidCpf is flagged.
            if (!documentField.text.toString().isBlank()){
                documentField.error = fragment.getString(R.string.invalid_document)
                // Habilitar novamente os botões
                CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
                return
            }
        }

        // Verificar CEP
        if (!CEPValidator.isValidCep(postalCodeField.text.toString())) {
            // As with the document, a blank postal code is accepted and only non-blank text
            // failing CEPValidator.isValidCep stops the save.
            if (!postalCodeField.text.toString().isBlank()) {
                postalCodeField.error = fragment.getString(R.string.invalid_postal_code)
                // Habilitar novamente os botões
                CreateUpdateUserFragment.showButtonHideProgress(progressBar, saveButton)
                return
            }
        }

        // Each empty text field becomes null, so the DTO carries null instead of an empty string.
        val name = if (nameField.text.toString() != "") nameField.text.toString() else null
        val email = if (emailField.text.toString() != "") emailField.text.toString() else null
        val login = if (loginField.text.toString() != "") loginField.text.toString() else null
        val activateUser = enabledSwitch.isChecked
        val roleAdmin = adminSwitch.isChecked
        val address = if (addressField.text.toString() != "") addressField.text.toString() else null
        // Hyphens are stripped before sending, so "12345-678" becomes "12345678".
        val zipCode = if (postalCodeField.text.toString() != "") postalCodeField.text.toString()
            .replace("-", "") else null
        val document = if (documentField.text.toString() != "") documentField.text.toString() else null
        val camAccess = camAccessSwitch.isChecked
        // With updateFlag set and the password left empty, this is null.
        val password =
            if (passwordField.text.toString() != "") passwordField.text.toString() else null

        // Arguments are passed by position, so their order must match the UserCreationDTO
        // constructor.
        val userRequest: UserCreationDTO =
            UserCreationDTO(
                name,
                email,
                activateUser,
                login,
                roleAdmin,
                document,
                zipCode,
                address,
                camAccess,
                password
            )
        // fragment.user chooses the request: non-null means an update of that user, null means a
        // new user.
        val userToUpdate = fragment.user
        if (userToUpdate != null) {
            // lifecycleScope ties the request to the fragment's lifecycle, so it is cancelled when
            // that lifecycle is destroyed; Dispatchers.IO keeps the network call off the main
            // thread.
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                // Enviar solicitação de atualização de usuário para a rede
                saveUpdatedUser(
                    userNetworkRepository,
                    userRequest,
                    userToUpdate,
                    fragment,
                    progressBar,
                    saveButton
                )
            }
        } else {
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                // Enviar solicitação de criação de usuário para a rede
                saveNewUser(userNetworkRepository, userRequest, fragment, progressBar, saveButton)
            }
        }
    }
}
