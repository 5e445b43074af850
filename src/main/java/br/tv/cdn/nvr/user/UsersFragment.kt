/*
 * Lists users in a RecyclerView, loading them page by page from UserNetworkRepository while a
 * blocking spinner dialog is shown. onCreateView reads the token and admin flag from default
 * shared preferences, shows the spinner and calls runAdapter for the first page. runAdapter
 * fetches on the IO dispatcher, builds the adapter on the main thread and installs a scroll
 * listener that fetches more when the list stops at its bottom. The listener and its RecyclerView
 * are kept in fields so that the next call can detach the old listener first.
 */
package br.tv.cdn.nvr.user

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.MiscClickListener

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsersFragment : Fragment() {
    /**
     * Set from the is_admin preference; only used to hide the add button.
     */
    private var isAdmin: Boolean = false
    /**
     * Replaced by each first page that is not empty. It is the same list object given to
     * UserAdapter, and the scroll listener appends later pages to it.
     */
    private var users = mutableListOf<User>()
    private  var scrollListener: RecyclerView.OnScrollListener? = null
    private var recyclerView: RecyclerView? = null

    /**
     * token must not be null, or the coroutine throws at the repository call. With isActive true
     * every user is kept; with false only users whose isActive is true.
     */
    internal fun runAdapter(token: String?, view: View, isActive: Boolean, dialog: Dialog, emptyResult: LinearLayout) {
        // If a stale listener were left attached, each bottom scroll would fire two page loads.
        val previousListener = scrollListener
        if(previousListener != null){
            recyclerView?.removeOnScrollListener(previousListener)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val userRepo = UserNetworkRepository(requireContext(), token!!)
            val pageSize = 10
            // Grows by pageSize before each further load, so requests pass 0, 10, 20 and so on.
            // The scroll listener captures it, so all its loads share it.
            var page = 0
            val result = userRepo.listAll(pageSize, page)
            val adapterUserList = mutableListOf<User>()
            // Views may only be touched on the main thread.
            withContext(Dispatchers.Main) {
                val usersRecyclerView = view.findViewById<RecyclerView>(R.id.users_recycler_view)
                if (result != null && result.isNotEmpty()) {
                    emptyResult.visibility = View.GONE
                    recyclerView = usersRecyclerView
                    for (r in result) {
                        // The || short-circuits, so a null isActive throws only when inactive
                        // users are filtered out.
                        if (isActive || r.isActive!!) {
                            adapterUserList.add(r)
                        }
                    }
                    val layoutManager = LinearLayoutManager(usersRecyclerView.context)
                    users = adapterUserList
                    val recyclerViewAdapter =
                        UserAdapter(
                            adapterUserList,
                            parentFragmentManager,
                            requireContext()
                        )
                    usersRecyclerView.layoutManager = layoutManager
                    usersRecyclerView.adapter = recyclerViewAdapter
                    dialog.dismiss()
                    scrollListener = object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                        ) {
                            // canScrollVertically(1) is false once the list cannot move further
                            // down, so this runs when scrolling stops at the bottom.
                            if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                                dialog.show()
                                val visibleItemCount =
                                    (usersRecyclerView.layoutManager as LinearLayoutManager).childCount
                                val total = (usersRecyclerView.layoutManager as LinearLayoutManager).itemCount
                                val firstVisiblePosition =
                                    (usersRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                                // Example: 7 visible rows starting at position 3 of 10 items gives
                                // 7 + 3 >= 10, so the next page is requested.
                                if (visibleItemCount + firstVisiblePosition >= total) {
                                    // findFirstVisibleItemPosition returns -1 when no row is laid
                                    // out.
                                    if (firstVisiblePosition >= 0) {
                                        /* proxima pagina */
                                        page += pageSize
                                        // lifecycleScope cancels this load if the fragment's
                                        // lifecycle is destroyed.
                                        lifecycleScope.launch(Dispatchers.IO) {
                                            val pageResult = userRepo.listAll(pageSize, page)
                                            withContext(Dispatchers.Main) {
                                                // A null or empty page leaves the list unchanged.
                                                // page stays advanced, so the next bottom scroll
                                                // asks for the following offset.
                                                if (pageResult != null && pageResult.isNotEmpty()) {
                                                    for (r in pageResult) {
                                                        if (isActive || r.isActive!!) users.add(r);
                                                    }
                                                    print(users.size)
                                                    recyclerViewAdapter.notifyDataSetChanged()
                                                }
                                                // Dismissed whether or not the page had rows, so the
                                                // spinner does not stay up.
                                                dialog.dismiss()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    scrollListener?.let { usersRecyclerView.addOnScrollListener(it) }
                }
                else {
                    dialog.dismiss()
                    emptyResult.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_users, container, false)

        val userAddButton = view.findViewById<FloatingActionButton>(R.id.btn_user_add)
        val emptyResult = view.findViewById<LinearLayout>(R.id.no_users_found)
        /* spinner */
        val progressDialog = Dialog(view.context)
        progressDialog.setContentView(R.layout.spinner_layout)
        progressDialog.setCancelable(false)
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The first load shows only active users.
        var isActive = false
        val isActiveSwitch = view.findViewById<Switch>(R.id.showAll)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = sharedPref.getString("token", "")
        isAdmin = sharedPref.getBoolean("is_admin", false)
        emptyResult.visibility = View.GONE

        userAddButton.setOnClickListener(
            MiscClickListener(
                view,
                3
            )
        )
        if (!isAdmin) {
            userAddButton.visibility = View.GONE
        }
        /* spinner */
        progressDialog.show()
        runAdapter(token, view, isActive, progressDialog, emptyResult)

        // The switch listener gets the same spinner, token, view and empty-state view that
        // runAdapter takes, plus this fragment.
        isActiveSwitch.setOnCheckedChangeListener(ToggleUserStatusListener(progressDialog, this, token, view, isActiveSwitch, emptyResult))

        return view
    }

    override fun onResume() {
        // The host must be MainActivity; a null or different activity throws here.
        super.onResume()
        (activity as MainActivity?)!!.setActionBarTitle(getString(R.string.users))
    }
}
