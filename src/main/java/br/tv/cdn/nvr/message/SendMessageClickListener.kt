/*
 * Posts a reply to the message shown on a MessageDetails screen. An empty field brings up an alert
 * and restores the content view. Otherwise the text is wrapped in a MessageDTOCreate linked to the
 * shown message and its mural, and the loading layout replaces the content. sendMessage then runs
 * on an IO coroutine with the access token and the views it needs.
 */
package br.tv.cdn.nvr.message

import android.text.Html
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DialogButtonListener
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SendMessageClickListener(
    private val messageInput: TextInputEditText,
    private val loadingLayout: LinearLayout,
    private val contentLayout: LinearLayout,
    private val details: MessageDetails,
    private val parentView: View,
    private val messageService: MessageService,
    private val accessToken: String,
    private val layout: LinearLayout
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Only an empty string is rejected, so text made only of spaces is still sent.
        if (messageInput.text.toString() == "" || messageInput.text == null) {
            // Mostrar uma mensagem de alerta informando que o campo está vazio
            val builder = AlertDialog.Builder(parentView.context)
            builder.setTitle(Html.fromHtml(details.getString(R.string.atention)))
            builder.setMessage(Html.fromHtml(details.getString(R.string.empty_field)))
            builder.setPositiveButton(details.getString(R.string.ok), DialogButtonListener(0))
            builder.show()

            // Esconder o layout de carregamento e mostrar o conteúdo principal
            loadingLayout.visibility = View.GONE
            contentLayout.visibility = View.VISIBLE

            return
        } else {
        // responseTo and muralId come from the shown message, and both are null when
        // details.messageDto is null.
        val messageDTOCreate = MessageDTOCreate(
            message = messageInput.text.toString(),
            responseTo = details.messageDto?.id,
            muralId = details.messageDto?.muralId
            )

            // The loading layout stays in place of the content while sending; loadingLayout and
            // contentLayout are also passed to sendMessage, which receives both views.
            loadingLayout.visibility = View.VISIBLE;
            contentLayout.visibility = View.GONE;

            // details.lifecycleScope cancels the send when the MessageDetails lifecycle is
            // destroyed, and Dispatchers.IO keeps the network work off the main thread.
            details.lifecycleScope.launch(Dispatchers.IO) {
                sendMessage(
                    messageService,
                    accessToken,
                    messageDTOCreate,
                    details,
                    parentView,
                    layout,
                    messageInput,
                    loadingLayout,
                    contentLayout
                )
            }
        }
    }

}
