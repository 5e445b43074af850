package br.tv.cdn.nvr.message

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Each click stores the tapped filter label, reloads the topic and points the reset button at a
 * refresh of this same holder and topic.
 */
class TopicFilterClickListener(
    private val preferences: SharedPreferences,
    private val filterButton: Button,
    private val showWhenFiltered: Boolean,
    private val resetButton: MaterialButton,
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

        // Update the visibility of the reset button
        resetButton.visibility = if (filterButton.text != "Todos" && showWhenFiltered) View.VISIBLE else View.GONE

        // Call the bindTopic function in a coroutine
        GlobalScope.launch(Dispatchers.IO) {
            bindTopic(holder, topic, parentView)
        }

        // Set the onClickListener for the resetButton with the NavigationClickListener
        resetButton.setOnClickListener(NavigationClickListener(1, holder, topic))
    }
}
