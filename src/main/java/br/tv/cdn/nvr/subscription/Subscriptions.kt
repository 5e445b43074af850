/*
 * Shows the user's subscription counts as rows in a list. In onCreateView, the stored token is
 * passed to DeviceService.getTribesSubscriptionOne, called directly before any coroutine starts,
 * and its total, used and available lists are copied into locals. A coroutine on the IO dispatcher
 * then builds one SubscriptionToAdapterDTO per total entry and switches to the main thread to
 * attach the adapter and hide the progress bar. A "requestError" preference flag, if set, replaces
 * the empty-state text with an error message and is then cleared. onResume sets the action bar
 * title through the host MainActivity.
 */
package br.tv.cdn.nvr.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.device.ObjectSubscriptionDTO
import br.tv.cdn.nvr.device.SubscriptionToAdapterDTO
import br.tv.cdn.nvr.device.TribeSubscriptionDTO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Subscriptions : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.subscription, container, false)


        val noDevicesFound : LinearLayout = view.findViewById(R.id.no_devices_found)
        val progressBar : ProgressBar = view.findViewById(R.id.progressBar)

        // The empty-state layout stays hidden until the coroutine finds no rows to show.
        noDevicesFound.visibility = View.GONE

        val dfService = DeviceService(requireContext())
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val token = preferences.getString("token", "")!!

        val list : TribeSubscriptionDTO? = dfService.getTribesSubscriptionOne(token)

        // Each list stays empty unless the response is non-null and that field has entries, so a
        // null response gives no rows and ends in the empty state.
        var total : List<ObjectSubscriptionDTO> = ArrayList()
        var used : List<ObjectSubscriptionDTO> = ArrayList()
        var available : List<ObjectSubscriptionDTO> = ArrayList()
        if(list != null)
        {
            if(!list.total.isNullOrEmpty())
            {
                total = list.total
            }
        }

        if(list != null)
        {
            if(!list.used.isNullOrEmpty())
            {
                used = list.used
            }
        }

        if(list != null)
        {
            if(!list.available.isNullOrEmpty())
            {
                available = list.available
            }
        }

        // Reading the flag and then writing false back means the error text is shown once for each
        // time the flag is set.
        var isError = preferences.getBoolean("requestError", false)

        if(isError){
            val text = noDevicesFound.findViewById<View>(R.id.no_subscriptions_found_text) as TextView
            text.text = getText(R.string.error_load_subscriptions)
            val editor = preferences.edit()
            editor.putBoolean("requestError", false)
            editor.apply()
        }

        lifecycleScope.launch(Dispatchers.IO) {

            val availableList = ArrayList<ObjectSubscriptionDTO>(available)
            val usedList = ArrayList<ObjectSubscriptionDTO>(used)
            val totalList = ArrayList<ObjectSubscriptionDTO>()

            // After this loop, totalList holds every total entry in the same order, so there is
            // exactly one row per total entry.
            for (subscription in total){
                totalList.add(subscription)
                var alreadyUsed = false
                for (usedEntry in usedList){
                    if(usedEntry.subscriptionId == subscription.subscriptionId){
                        alreadyUsed = true
                    }
                }
                if (alreadyUsed){
                    usedList.add(ObjectSubscriptionDTO(subscription.subscriptionId, 0))
                }

            }
            var subscriptions : ArrayList<SubscriptionToAdapterDTO> = ArrayList()

            // Each row takes its used and available amounts from the first-level used list, not
            // from usedList, and a null quantity counts as 0. For example, total [(A,5)], used
            // [(A,2)] and available [(A,3)] give (A,5,3,2). If A is absent from used, the row is
            // (A,5,0,0) even when available lists A.
            for (subscription in totalList){
                var quantity = 0
                var usedAmount = 0
                for (usedEntry in used){
                    if(subscription.subscriptionId == usedEntry.subscriptionId){
                        usedAmount = usedEntry.quantity ?: 0
                        // The third row value comes from availableList, which is copied from
                        // available. An id missing there leaves 0, and with duplicate ids the last
                        // match wins.
                        for (availableEntry in availableList){
                            if ( availableEntry.subscriptionId == usedEntry.subscriptionId){
                                quantity = availableEntry.quantity ?: 0
                            }
                        }
                    }
                }

                // The arguments are passed in this order: id, total quantity, available quantity,
                // used quantity.
                val toAdapter = SubscriptionToAdapterDTO(subscription.subscriptionId,  subscription.quantity, quantity, usedAmount)
                subscriptions.add(toAdapter)
            }

            // The views are touched only on the main dispatcher, because they belong to the UI
            // thread.
            withContext(Dispatchers.Main) {


                val subscriptionRecycler : RecyclerView = view.findViewById(R.id.subscription_recycler_view)

                // The adapter is still attached below when the list is empty, so the RecyclerView
                // shows zero rows behind the empty-state layout.
                if (subscriptions.isEmpty() ) {
                    noDevicesFound.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                val linearLayoutManager =
                    LinearLayoutManager(subscriptionRecycler.context)
                val adapter = SubscriptionAdapter(subscriptions, parentFragmentManager)
                subscriptionRecycler.layoutManager = linearLayoutManager
                subscriptionRecycler.adapter = adapter
                progressBar.visibility = View.GONE
            }

        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val isAdmin = preferences.getBoolean("is_admin", false)

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The host activity must be a MainActivity, or this cast throws.
        val mainAct = activity as MainActivity
        mainAct.setActionBarTitle(getString(R.string.subscriptions))
    }
}
