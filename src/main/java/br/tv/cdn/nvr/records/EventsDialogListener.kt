/*
 * Host callbacks for EventsDialog; isMovementEnabled sets the movement switch's initial state.
 */
package br.tv.cdn.nvr.records

interface EventsDialogListener {
    fun onDismissRequested()
    fun onEventsChanged()
    fun isMovementEnabled(): Boolean
}
