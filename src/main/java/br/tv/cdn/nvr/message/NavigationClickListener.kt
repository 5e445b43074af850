/*
 * Routes a click to one of four actions chosen by kind, casting target and item to the types that
 * action expects. Kinds 0 and 1 run loadAuthor or openTopicEditor on an IO coroutine in
 * GlobalScope. Kind 2 and every other value open MuralCreateUpdate for the mural of a PostDetails
 * or a ThreadDetails, and the two branches differ only in that cast.
 */
package br.tv.cdn.nvr.message

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * target and item are typed Any, so a caller that pairs a kind with the wrong objects gets a
 * ClassCastException on click; TopicFilterClickListener, for example, passes kind 1 with a
 * TopicAdapter holder and a TopicDTO.
 */
class NavigationClickListener(private val kind: Int, private val target: Any, private val item: Any) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // Coroutines in GlobalScope are not cancelled with any view or screen, so the work
                // continues after the row is gone.
                GlobalScope.launch(Dispatchers.IO) {
                    loadAuthor(target as ResponseAdapter.MyViewHolder, item as MessageDTOAuthor)
                }
            }

            1 -> {
                GlobalScope.launch(Dispatchers.IO) {
                    openTopicEditor(target as TopicAdapter.MyViewHolder, item as TopicDTO)
                }
            }

            2 -> {
                val rootView = target as View
                val details = item as PostDetails
                val editFragment: MuralCreateUpdate = MuralCreateUpdate();

                val preferences = PreferenceManager.getDefaultSharedPreferences(rootView.context)
                preferences.edit().apply()

                val arguments = Bundle()
                // When the post has no mural, toJson is skipped and null is stored under
                // "muralDTO".
                arguments.putString("muralDTO", details.mural?.toJson())
                editFragment.arguments = arguments

                val transaction = (rootView.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_container, editFragment)
                transaction.addToBackStack(null)
                // addToBackStack lets Back return from the editor to the details screen.
                transaction.commit()
            }


            else -> {
                // Any kind other than 0, 1 or 2 lands here, so item must be a ThreadDetails.
                val rootView = target as View
                val details = item as ThreadDetails
                val editFragment: MuralCreateUpdate = MuralCreateUpdate();

                val preferences = PreferenceManager.getDefaultSharedPreferences(rootView.context)
                preferences.edit().apply()

                val arguments = Bundle()
                arguments.putString("muralDTO", details.mural?.toJson())
                editFragment.arguments = arguments

                val transaction = (rootView.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_container, editFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
    }

}
