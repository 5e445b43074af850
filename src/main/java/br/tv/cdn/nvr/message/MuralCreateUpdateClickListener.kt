/*
 * Submits the mural create or update form. A tap shows the progress bar, hides the submit button
 * and runs MuralCreateUpdate.submitMural on an IO coroutine, passing every input, the type and
 * topic maps and both busy views.
 */
package br.tv.cdn.nvr.message

import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MuralCreateUpdateClickListener(
    private val progressBar: ProgressBar,
    private val submitButton: MaterialButton,
    private val titleInput: TextInputEditText,
    private val descriptionInput: TextInputEditText,
    private val typeSpinner: Spinner,
    private val muralCreateUpdate: MuralCreateUpdate,
    private val typeMap: LinkedHashMap<String, String>,
    private val topicsMap: LinkedHashMap<String, String?>,
    private val topicSpinner: Spinner,
    private val messageService: MessageService,
    private val rootView: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Hiding the button before the coroutine starts keeps a second tap from starting another
        // submission while the first is still running.
        progressBar.visibility = View.VISIBLE
        submitButton.visibility = View.GONE

        // A freshly built CoroutineScope is not tied to any lifecycle, so the submission keeps
        // running even if the screen goes away.
        CoroutineScope(Dispatchers.IO).launch {
            muralCreateUpdate.submitMural(
                titleInput,
                descriptionInput,
                typeSpinner,
                muralCreateUpdate,
                typeMap,
                topicsMap,
                topicSpinner,
                messageService,
                progressBar,
                submitButton,
                rootView
            )
        }
    }
}
