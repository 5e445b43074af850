/*
 * Dialog showing the events options. It tints the movement icon for the current theme, seeds the
 * movement switch from the listener and hands toggles to an EventsSwitchListener built with this
 * dialog.
 */
package br.tv.cdn.nvr.records

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import br.com.francanetrc.nuv.mobile1.R

class EventsDialog : DialogFragment() {
    /**
     * Read when the view is created, so it must be set before that; if it is null, the switch
     * starts unchecked.
     */
    var listener: EventsDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.events_modal, container, false)

        // Ícone conforme o tema
        val icon = view.findViewById<ImageView>(R.id.movement_icon)
        // Only the night bits of uiMode are compared; undefined and not-night both give gray.
        val color = when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> ContextCompat.getColor(view.context, R.color.white)
            else -> ContextCompat.getColor(view.context, R.color.gray)
        }
        icon.imageTintList = ColorStateList.valueOf(color)

        // Ativo de movimentação (movement) — estado inicial + callback
        val movementSwitch = view.findViewById<Switch>(R.id.movement_switch)
        movementSwitch.isChecked = listener?.isMovementEnabled() == true
        movementSwitch.setOnCheckedChangeListener(EventsSwitchListener(this))

        return view
    }
}
