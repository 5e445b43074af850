/*
 * Answers a popup menu tied to a MessagesFragment: each known item replaces the navigation
 * container with a new create screen and pushes it on the back stack, so Back returns to the list.
 */
package br.tv.cdn.nvr.message

import android.view.MenuItem
import android.widget.PopupMenu

import br.com.francanetrc.nuv.mobile1.R

class MessagesMenuListener(private val fragment: MessagesFragment) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item or an unknown id matches no branch and returns false, leaving the click
        // unhandled.
        when (item?.itemId) {
            R.id.create_topic -> {
                val createFragment = TopicCreateUpdate()
                val transaction = this.fragment.parentFragmentManager.beginTransaction()

                transaction.replace(R.id.nav_container, createFragment, null)
                transaction.addToBackStack(null)
                transaction.commit()
                return true
            }
            R.id.create_mural -> {
                val createFragment = MuralCreateUpdate()
                val transaction = this.fragment.parentFragmentManager.beginTransaction()

                transaction.replace(R.id.nav_container, createFragment, null)
                transaction.addToBackStack(null)
                transaction.commit()
                return true
            }
        }
        return false
    }
}
