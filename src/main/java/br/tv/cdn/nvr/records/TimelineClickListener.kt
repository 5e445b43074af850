/*
 * Routes taps on the timeline's buttons by mode. Modes 0–4 change the timeline scale on a
 * background dispatcher, mode 5 opens the events dialog, and any other mode dismisses the target,
 * which must then be a Dialog.
 */
package br.tv.cdn.nvr.records

import android.app.Dialog
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TimelineClickListener(
    private val target: View.OnCreateContextMenuListener,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Modes 0–5 cast target to TimelineFragment, so a target of another type throws
        // ClassCastException.
        when (mode) {

            0 -> {
                // Each tap starts a coroutine on Dispatchers.Default in a new scope, so the
                // scaling runs off the main thread.
                CoroutineScope(Dispatchers.Default).launch {
                    scaleTo1Min(target as TimelineFragment)
                }
            }

            1 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    scaleTo5Min(target as TimelineFragment)
                }
            }

            2 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    scaleTo10Min(target as TimelineFragment)
                }
            }

            3 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    scaleTo30Min(target as TimelineFragment)
                }
            }

            4 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    scaleTo8x(target as TimelineFragment)
                }
            }

            5 -> {
                val fragment = target as TimelineFragment
                // The fragment becomes the dialog's listener and receives what the dialog reports.
                val eventsDialog = EventsDialog().apply {
                    listener = fragment
                }
                // The dialog is shown through the fragment's childFragmentManager under the tag
                // "EventsDialog".
                eventsDialog.show(fragment.childFragmentManager, "EventsDialog")
            }

            else -> { (target as Dialog).dismiss() }
        }
    }
}
