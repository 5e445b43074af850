/*
 * Checks the new and confirmation password fields of UpdatePassword on a click and sends the new
 * password as a PassDTO. Empty fields are marked first, and equality is checked only when both are
 * filled. Any failure shows a Toast and restores the save button. A valid password is sent through
 * sendPasswordUpdate on Dispatchers.IO in the fragment's lifecycleScope.
 */
package br.tv.cdn.nvr.user

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import br.com.francanetrc.nuv.mobile1.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdatePasswordClickListener(
    private val progressBar: ProgressBar,
    private val saveButton: MaterialButton,
    private val fragment: UpdatePassword,
    private val newPasswordField: EditText,
    private val confirmPasswordField: EditText,
    private val token: String?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Esconder botão e exibir barra de progresso
        progressBar.visibility = View.VISIBLE
        saveButton.visibility = View.GONE

        // Verificar se os campos foram preenchidos
        val fieldList = listOf(newPasswordField, confirmPasswordField)

        val notFillFieldsList = arrayListOf<EditText>()

        val errorMessage = fragment.getString(R.string.need_fill_this_field)
        fieldList.forEach {
            // length() counts the characters of the field's text, so a field holding only spaces
            // counts as filled.
            if (it.length() == 0) notFillFieldsList.add(it)
        }
        notFillFieldsList.forEach {
            it.error = errorMessage
        }
        var hasError = false
        // The branch yields the Toast text and sets hasError; when nothing is wrong it yields an
        // empty string that is never shown.
        val toastMessage: String = if (notFillFieldsList.isNotEmpty()) {
            // Porque não está preenchida.
            hasError = true
            fragment.getString(R.string.have_fields)
        } else {
            hasError = false
            // Campos preenchidos precisam ser iguais.
            val password = newPasswordField.text.toString()
            val confirmPassword = confirmPasswordField.text.toString()

            val listWithWrongFields: ArrayList<EditText> = arrayListOf()
            val errorMessage = fragment.getString(R.string.password_not_match)
            fieldList.forEach {
                // The test ignores the field, so on a mismatch both fields are flagged together,
                // for example "abc" against "abd".
                if (password != confirmPassword) listWithWrongFields.add(it)
            }
            listWithWrongFields.forEach {
                it.error = errorMessage
            }
            if (listWithWrongFields.isNotEmpty()) {
                hasError = true
                fragment.getString(R.string.password_not_match)
            } else ""

        }
        // On success the progress bar stays visible and the button stays hidden while the request
        // runs; only the error branch restores them here.
        if (!hasError) {
            val passDTOatual = PassDTO(newPasswordField.text.toString())
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                // Enviar a nova senha para a rede
                sendPasswordUpdate(
                    token,
                    fragment,
                    passDTOatual,
                    progressBar,
                    saveButton
                )

            }
        } else {
            Toast.makeText(
                fragment.context,
                toastMessage,
                Toast.LENGTH_LONG
            ).show()
            // Habilitar novamente os botões
            progressBar.visibility = View.GONE
            saveButton.visibility = View.VISIBLE
        }
    }
}
