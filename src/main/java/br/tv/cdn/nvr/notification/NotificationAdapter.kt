/*
 * Shows a fixed list of NotificationDTO items in a RecyclerView. onCreateViewHolder inflates one
 * list_item_notification row per holder, and onBindViewHolder fills that row's title, text and
 * read icon from data at the position. The item count is the list size, so an empty list shows no
 * rows.
 */
package br.tv.cdn.nvr.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R

class NotificationAdapter(
    private val data: List<NotificationDTO>,
    private val fragmentManager: FragmentManager
): RecyclerView.Adapter<NotificationAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View, fragmentManager: FragmentManager) : RecyclerView.ViewHolder(itemView){

    }

    override fun getItemCount(): Int {
        return data.size;
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        //add items to recyclerView
        val notification = data[position]

        // The views are looked up again on every bind instead of being cached in the holder.
        val itemTextViewTitle: TextView = holder.itemView.findViewById(R.id.tvNotificationTitle)
        val itemTextViewText: TextView = holder.itemView.findViewById(R.id.tvNotificationText)
        val itemTextViewIsRead: ImageView = holder.itemView.findViewById(R.id.ivNotificationIsRead)

        itemTextViewTitle.text = notification.title
        itemTextViewText.text = notification.text
        // Both branches set an icon, so a recycled row never keeps the icon of the item it showed
        // before.
        itemTextViewIsRead.setImageResource(
            if(notification.read){
                R.drawable.ic_baseline_mark_email_read_24
            } else{
                R.drawable.ic_baseline_mark_email_unread_24
            }
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        //inflate layout
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_notification, parent, false
            ), fragmentManager)
    }


}
