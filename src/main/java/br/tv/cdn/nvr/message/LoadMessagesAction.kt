/*
 * Wraps a holder, topic and parent view so a coroutine can run the holder's loadMessages.
 */
package br.tv.cdn.nvr.message

import android.view.View

internal class LoadMessagesAction(
    private val holder: TopicAdapter.MyViewHolder,
    private val dto: TopicDTO,
    private val view: View,
) {

    suspend fun run() {
        holder.loadMessages(holder.rootView, dto, view)
    }

}
