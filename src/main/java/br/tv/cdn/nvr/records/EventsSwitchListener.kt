/*
 * Forwards an events switch toggle to the EventsDialog's listener: switching on requests
 * dismissal, switching off reports changed events, and a null listener ignores both.
 */
package br.tv.cdn.nvr.records

import android.widget.CompoundButton

class EventsSwitchListener(private val eventsDialog: EventsDialog): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(isChecked) {
            true -> eventsDialog.listener?.onDismissRequested()
            false -> eventsDialog.listener?.onEventsChanged()
        }
    }
}
