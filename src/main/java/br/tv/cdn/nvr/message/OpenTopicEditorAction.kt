/*
 * Opens the topic editor for one topic. The topic goes to the editor as JSON under the "topicDTO"
 * argument, and the editor replaces whatever fills nav_container.
 */
package br.tv.cdn.nvr.message

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R

internal class OpenTopicEditorAction(
    private val holder: TopicAdapter.MyViewHolder,
    private val dto: TopicDTO,
) {

    suspend fun run() {
        val context = holder.rootView.context
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val topicCreate = TopicCreateUpdate()
        val edit = sharedPref.edit()
        edit.apply()
        val bundle = Bundle()
        bundle.putString("topicDTO", dto.toJson())
        topicCreate.arguments = bundle
        // The row's view must live in an AppCompatActivity, or this cast throws
        // ClassCastException.
        val activity = context as AppCompatActivity

        activity.supportFragmentManager.beginTransaction().apply {
            replace(R.id.nav_container, topicCreate)
            // The transaction goes on the back stack, so Back returns to the topic list.
            addToBackStack(null)
        }.commit()
    }

}
