/*
 * Binds a list of User records to RecyclerView rows built from list_item_user, showing a title and
 * an optional email on each row. Each bind also attaches a UserAdapterClickListener that carries
 * the row's holder and user, so tapping a row acts on that exact user.
 */
package br.tv.cdn.nvr.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.UserAdapterClickListener

class UserAdapter(
    private val data: List<User>,
    private val fragmentManager: FragmentManager,
    private val context: Context
) : RecyclerView.Adapter<UserAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {
        // The count follows the list passed in, which the adapter never changes.
        return this.data.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        val user: User = this.data[position]
        val tvUserTitle: TextView = holder.view.findViewById(R.id.tvTitle)
        val tvUserEmail: TextView = holder.view.findViewById(R.id.tvEmail)

        tvUserTitle.text = user.name
        // Falls back to the username when the name is null, empty or only whitespace.
        if(user.name.isNullOrBlank()){
            tvUserTitle.text = user.username
        }
        tvUserEmail.text = user.email
        // TextView shows a null email as empty text, so both null and empty addresses hide the
        // line. The explicit VISIBLE branch is needed because a recycled holder may have been
        // hidden for an earlier user.
        if(tvUserEmail.text.isEmpty()){
            tvUserEmail.visibility = View.GONE
        } else tvUserEmail.visibility = View.VISIBLE


        val userContainer: ConstraintLayout = holder.view.findViewById(R.id.userContainer)
        userContainer.setOnClickListener(
            UserAdapterClickListener(7, holder, user)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_user, parent, false)
        return MyViewHolder(view, fragmentManager, context)
    }

    class MyViewHolder(
        val view: View,
        fragment: FragmentManager,
        context: Context
    ) : RecyclerView.ViewHolder(view) {
        /** The row, under the name the row click listener reads. */
        val rowView: View get() = view

        companion object {
            const val itemType = 0
        }

        init {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(view.context)
            sharedPrefs.getString("token", "")
        }
    }


}
