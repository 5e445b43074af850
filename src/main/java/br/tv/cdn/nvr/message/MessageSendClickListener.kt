/*
 * Sends text from an input either as a new top-level message on a thread or as a new topic name,
 * depending on which constructor built the listener. The private primary constructor keeps generic
 * slots, and each public constructor fills them in a fixed pattern. For a thread, owner is the
 * loading layout, secondaryObject the ThreadDetails and secondaryView the content layout. For a
 * topic, owner is the TopicCreateUpdate, secondaryObject the submit button and secondaryView the
 * progress bar. onClick checks the text, shows an alert on bad input, swaps the busy views and
 * passes the work to a suspend function on an IO coroutine.
 */
package br.tv.cdn.nvr.message

import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogButtonListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the only pairings of owner, secondaryObject and secondaryView are
 * the two set up by the public constructors, and the casts in onClick rely on that.
 */
class MessageSendClickListener private constructor(
    private val messageInput: TextInputEditText,
    private val owner: Any,
    private val secondaryObject: Any,
    private val parentView: View,
    private val secondaryView: View,
    private val messageService: MessageService

) : View.OnClickListener {

    constructor(messageInput: TextInputEditText,
                loadingLayout: LinearLayout,
                contentLayout: LinearLayout,
                details: ThreadDetails,
                parentView: View,
                messageService: MessageService
    ) : this(messageInput, loadingLayout, details, parentView, contentLayout, messageService)

    constructor(messageInput: TextInputEditText,
                details: TopicCreateUpdate,
                parentView: View,
                savingSpinner: ProgressBar,
                submitButton: MaterialButton,
                messageService: MessageService
    ) : this(messageInput, details, submitButton, parentView, savingSpinner, messageService)




    override fun onClick(v: View?) {
        // The type of owner picks the path: a LinearLayout only comes from the thread constructor,
        // and anything else is cast to TopicCreateUpdate, so a mismatched object throws
        // ClassCastException.
        when (owner) {
            is LinearLayout -> {
                secondaryObject as ThreadDetails
                // isBlank also rejects text made only of whitespace, so "   " shows the alert
                // instead of being sent.
                if (messageInput.text.toString().isBlank()) {
                    // Mostrar uma mensagem de alerta informando que o campo está vazio
                    val builder = AlertDialog.Builder(parentView.context)
                    builder.setTitle(Html.fromHtml(secondaryObject.getString(R.string.atention)))
                    builder.setMessage(Html.fromHtml(secondaryObject.getString(R.string.obrigatory_fields)))
                    builder.setPositiveButton(secondaryObject.getString(R.string.ok), DialogButtonListener(0))
                    builder.show()

                    // Esconder o layout de carregamento e mostrar o conteúdo principal
                    owner.visibility = View.GONE
                    secondaryView as LinearLayout
                    secondaryView.visibility = View.VISIBLE

                    return
                } else {
                    // responseTo "0" marks the message as top-level rather than a reply, and
                    // muralId is null when the thread has no mural.
                    val messageDTOCreate = MessageDTOCreate(
                        message = messageInput.text.toString(),
                        responseTo = "0",
                        muralId = secondaryObject.mural?.id
                    )
                    owner.visibility = View.VISIBLE;
                    secondaryView as LinearLayout
                    secondaryView.visibility = View.GONE;

                    // The coroutine runs in the ThreadDetails lifecycleScope on the IO dispatcher,
                    // so it is cancelled when that lifecycle is destroyed.
                    secondaryObject.lifecycleScope.launch(Dispatchers.IO) {
                        sendThreadMessage(messageService, secondaryObject, messageDTOCreate,  owner, secondaryView, parentView, messageInput)
                    }
                }

            }
            else -> {
                owner as TopicCreateUpdate
                val topicName = messageInput.text.toString()
                // Unlike the thread path, this uses isEmpty, so a name of only spaces passes this
                // check.
                if (topicName.isEmpty()) {
                    // Mostrar uma mensagem de alerta informando que o campo está vazio
                    val builder = AlertDialog.Builder(parentView.context)
                    builder.setTitle(Html.fromHtml(owner.getString(R.string.atention)))
                    builder.setMessage(Html.fromHtml(owner.getString(R.string.obrigatory_fields)))
                    builder.setPositiveButton(owner.getString(R.string.ok), DialogButtonListener(0))
                    builder.show()
                } else if (topicName.length > 255) {

                    // Reached only for names of 256 characters or more; a name of exactly 255 is
                    // accepted.
                    UtilsMessage.showSizeErrorDialog(parentView)

                } else {
                    // The spinner takes the place of the submit button while saving, which also
                    // keeps the button from being tapped again.
                    secondaryView as ProgressBar
                    secondaryView.setVisibility(View.VISIBLE)
                    secondaryObject as MaterialButton
                    secondaryObject.setVisibility(View.GONE)

                    owner.lifecycleScope.launch(Dispatchers.IO) {
                        saveTopic(
                            topicName,
                            owner,
                            messageService,
                            parentView,
                            secondaryView,
                            secondaryObject,

                            )

                    }
                }
            }
        }
    }






}
