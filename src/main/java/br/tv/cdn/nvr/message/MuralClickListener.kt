/*
 * Opens a detail screen for a mural row when it is tapped. Kind 0 always opens ThreadDetails,
 * while kind 1 opens PostDetails for entries whose type is "post" and ThreadDetails for any other
 * type. Both constructors take the same two arguments in swapped order, and that order alone sets
 * the kind.
 */
package br.tv.cdn.nvr.message

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R

class MuralClickListener private constructor(
    private val kind: Int,
    private val muralDTO: MuralDTO,
    private val viewHolder: MuralAdapter.MyViewHolder
) : View.OnClickListener {

    // Always opens the thread details
    constructor(
        viewHolder: MuralAdapter.MyViewHolder,
        muralDTO: MuralDTO
    ) : this(
        kind = 0,
        muralDTO = muralDTO,
        viewHolder = viewHolder
    )

    // Opens the post details for posts, the thread details otherwise
    constructor(
        muralDTO: MuralDTO,
        viewHolder: MuralAdapter.MyViewHolder
    ) : this(
        kind = 1,
        muralDTO = muralDTO,
        viewHolder = viewHolder
    )

    override fun onClick(view: View?) {

        if (kind == 0) {
            MuralAdapter.MyViewHolder.openDetails(
                ThreadDetails(),
                viewHolder.rowView,
                muralDTO
            )
            return
        }

        // The comparison is exact and case-sensitive, so a type of "Post" or null goes to
        // ThreadDetails.
        val isPost = muralDTO.type == "post"

        if (!isPost) {
            MuralAdapter.MyViewHolder.openDetails(
                ThreadDetails(),
                viewHolder.rowView,
                muralDTO
            )
            return
        }

        val fragment = PostDetails()

        PreferenceManager.getDefaultSharedPreferences(viewHolder.rowView.context)
            .edit().apply {
                // secondsStart is set to 0 in the default preferences before PostDetails opens, so
                // that screen finds 0 under this key rather than a value left from an earlier
                // opening.
                putLong("secondsStart", 0L)
                apply()
            }

        val arguments = Bundle().apply {
            // The mural is passed to the fragment as JSON under the "muralDTO" key.
            putString("muralDTO", muralDTO.toJson())
        }

        // The row's context is then cast to AppCompatActivity, which throws if it is not one, and
        // PostDetails replaces nav_container on the back stack so Back returns to the previous
        // screen.
        fragment.arguments = arguments

        (viewHolder.rowView.context as AppCompatActivity)
            .supportFragmentManager
            .beginTransaction()
            .replace(R.id.nav_container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
