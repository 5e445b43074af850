/*
 * Suspend adapters between the message screens' listeners and the objects that do the work. Each
 * one passes its arguments straight on to LoadMessagesAction, OpenTopicEditorAction,
 * ThreadDetails, TopicCreateUpdate.TopicSubmit or MessageDetails. Only openTopicEditor and
 * loadAuthor change threads here, and they move just their view work to the main dispatcher. The
 * rest run on whatever dispatcher the caller launched them on. toHtml turns a markup string into
 * styled text with HtmlCompat's legacy mode.
 */
package br.tv.cdn.nvr.message

import android.text.Spanned
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.user.UserNetworkRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The entry points the message screens' listeners call: each runs the screen's own step. */

fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** Loads the murals of the tapped topic. */
internal suspend fun bindTopic(holder: TopicAdapter.MyViewHolder, topic: TopicDTO, parentView: View) {
    LoadMessagesAction(holder, topic, parentView).run()
}

/** Opens the topic in the editor. */
internal suspend fun openTopicEditor(holder: TopicAdapter.MyViewHolder, topic: TopicDTO) {
    // The whole editor action runs on the main dispatcher, whatever thread called this.
    withContext(Dispatchers.Main) { OpenTopicEditorAction(holder, topic).run() }
}

/** Shows the message author's username in the row. */
internal suspend fun loadAuthor(holder: ResponseAdapter.MyViewHolder, item: MessageDTOAuthor) {
    val context = holder.rowView.context
    val token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "")!!
    // The user lookup runs on the caller's dispatcher; only the text update below moves to the
    // main thread.
    val user = UserNetworkRepository(context, token).getUser(item.createdBy)
    withContext(Dispatchers.Main) {
        // Example: username "ana" shows "@ana"; a null user, a null username or an empty username
        // all show "@admin".
        holder.rowView.findViewById<TextView>(R.id.tvAuthor).text =
            "@" + (user?.username?.takeUnless { it.isEmpty() } ?: "admin")
    }
}

internal suspend fun sendThreadMessage(
    service: MessageService, details: ThreadDetails, data: MessageDTOCreate, loading: LinearLayout,
    content: LinearLayout, rootView: View, field: TextInputEditText
) {
    details.sendResponse(service, data, loading, content, rootView, field)
}

internal suspend fun saveTopic(
    title: String, fragment: TopicCreateUpdate, service: MessageService, view: View,
    progress: ProgressBar, button: MaterialButton
) {
    TopicCreateUpdate.TopicSubmit(title, fragment, service, view, progress, button).submit()
}

internal suspend fun sendMessage(
    service: MessageService, token: String, msg: MessageDTOCreate, details: MessageDetails, view: View,
    notMessages: LinearLayout, input: TextInputEditText, loading: LinearLayout, content: LinearLayout
) {
    // content and loading are passed by name, as responseContainer and progressBarContainer.
    details.sendMessage(service, token, msg, view, notMessages, input, responseContainer = content, progressBarContainer = loading)
}
