/*
 * Binds subscription rows in a RecyclerView, showing used/total as text and as a percentage
 * progress bar. During binding, each row also loads the subscription's name through a GET request
 * that uses the stored "token". Jackson parses the response into a SubscriptionDTO, which is held
 * in a Ref.ObjectRef that the row's click listener also receives. A 401 or 403 response logs the
 * user out through DeviceService. Other failures are only logged, and the title is left null.
 */
package br.tv.cdn.nvr.subscription

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.ActionClickListener
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.device.SubscriptionDTO
import br.tv.cdn.nvr.device.SubscriptionToAdapterDTO
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref

/**
 * Each element of subscriptions must be a SubscriptionToAdapterDTO, or the cast in
 * onBindViewHolder throws ClassCastException.
 */
class SubscriptionAdapter(private val subscriptions: List<*>, private val fragmentManager: FragmentManager) :
    RecyclerView.Adapter<SubscriptionAdapter.MyViewHolder>() {

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val subscriptionDTO = subscriptions[position] as SubscriptionToAdapterDTO
        val rowView = holder.rowView

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rowView.context)

        val tvTitle = rowView.findViewById<TextView>(R.id.tvTitle)
        val percentage = rowView.findViewById<TextView>(R.id.percentage)
        val total = rowView.findViewById<ProgressBar>(R.id.total)

        // A null used or total is printed as "null", as in "null/10".
        val perceValue = subscriptionDTO.used.toString() + "/" + subscriptionDTO.total.toString()

        val totalValue = subscriptionDTO.total?.toInt() ?: 0
        // The integer percentage truncates, so used 3 with total 8 gives 300/8 = 37. A null or
        // zero total gives 0 instead of dividing by zero.
        val calcTotal = if (totalValue != 0) (subscriptionDTO.used?.toInt() ?: 0) * 100 / totalValue else 0

        total.progress = calcTotal
        percentage.text = perceValue

        // The listener gets this mutable box; its element stays null unless the fetch below
        // succeeds.
        val subscriptionDetails = Ref.ObjectRef<SubscriptionDTO?>()

        val token = sharedPreferences.getString("token", "");

        val context: Context = rowView.context

        val service = DeviceService(context);

        if (token != null && subscriptionDTO.subscriptionId != null) {
            // fetch the subscription details to show its name
            var payload: SubscriptionDTO? = null
            try {
                // The request sends the subscription id with method GET and no body, authorized by
                // the stored token.
                val connection = service.createConnection(
                    token,
                    "/api/nvr-edge/v1/organizations/subscriptions/",
                    subscriptionDTO.subscriptionId,
                    "GET",
                    null
                )
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    // The use block closes the reader even when reading or parsing throws.
                    BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        val response = service.readAll(reader)
                        val mapper = jacksonObjectMapper()
                        // A parse failure is caught below, so payload stays null.
                        payload = mapper.readValue<SubscriptionDTO>(response.toString())
                        Log.i("DeviceService:all", "Status: " + connection.responseCode)
                    }
                } else if (responseCode == 401 || responseCode == 403) {
                    // A rejected token ends the session, and the row keeps a null title.
                    service.logout()
                } else {
                    Log.i("DeviceService:all", "Status: " + connection.responseCode)
                }
            } catch (e: Exception) {
                Log.i("DeviceService:all", e.message!!)
            }

            // The element is assigned after the try, so it holds either the parsed payload or
            // null.
            subscriptionDetails.element = payload
        }

        // A skipped or failed fetch sets a null name, which leaves the title empty.
        tvTitle.text = subscriptionDetails.element?.name

        rowView.findViewById<LinearLayout>(R.id.container).setOnClickListener(
            ActionClickListener(
                5,
                subscriptionDetails,
                holder
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // inflate/create view/display layout
        val rowView = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_subscription,
            parent, false
        )
        return MyViewHolder(rowView,fragmentManager)
    }

    override fun getItemCount(): Int {
        // return list size
        return subscriptions.size
    }

    // viewholder class holding the row view of a list item
    class MyViewHolder(val rowView: View,fragmentManager: FragmentManager) : RecyclerView.ViewHolder(rowView)
}
