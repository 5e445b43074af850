package br.tv.cdn.nvr.message

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Each click stores the tapped filter label, reloads the topic and points the edit button at the
 * editor for this same topic.
 */
class TopicFilterClickListener(
    private val preferences: SharedPreferences,
    private val filterButton: Button,
    private val isAdmin: Boolean,
    private val editTopicButton: MaterialButton,
    private val holder: TopicAdapter.MyViewHolder,
    private val topic: TopicDTO,
    private val parentView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Save the current button's text
        preferences.edit().apply {
            // The label is saved before bindTopic starts, so later reads of "currentButton" see
            // this selection.
            putString("currentButton", filterButton.text.toString())
            apply()
        }

        // Update the visibility of the edit button
        editTopicButton.visibility = if (filterButton.text != "Todos" && isAdmin) View.VISIBLE else View.GONE

        // Call the bindTopic function in a coroutine
        GlobalScope.launch(Dispatchers.IO) {
            bindTopic(holder, topic, parentView)
        }

        // Set the onClickListener for the editTopicButton with the NavigationClickListener
        editTopicButton.setOnClickListener(NavigationClickListener(1, holder, topic))
    }
}
