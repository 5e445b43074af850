/*
 * Panic screen fragment. On creation it parses a DeviceDTO from its arguments. Its view wires the
 * panic and call-police controls to click listeners. It also switches its container's direction
 * with the screen orientation and sets the action bar title on resume.
 */
package br.tv.cdn.nvr

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceDTO
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlin.jvm.internal.Ref

class Panic : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val objectMapper = jacksonObjectMapper()
        val dtoStr = arguments?.getString("deviceDTO")
        // Parses the string stored under the "deviceDTO" argument as JSON with Jackson. The result
        // is held only in this local.
        val deviceDTO: DeviceDTO = objectMapper.readValue<DeviceDTO>(dtoStr.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.panic, container, false)

        val confirmPanic = view.findViewById<LinearLayout>(R.id.btnPanic)
        val btnCallPolice = view.findViewById<Button>(R.id.btnCallPolice)

        // A mutable boolean box, starting false, handed to ActionClickListener as a flag that it
        // can read or change across clicks.
        val sharing = Ref.BooleanRef()
        sharing.element  = false

        confirmPanic.setOnClickListener(ActionClickListener(0, this, sharing))
        btnCallPolice.setOnClickListener(MiscClickListener(this, 0))

        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val container = view?.findViewById<LinearLayout>(R.id.container)

        // Landscape places the children side by side and portrait stacks them. The ?. calls change
        // nothing when there is no view or container.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            container?.orientation = LinearLayout.HORIZONTAL
        } else {
            container?.orientation = LinearLayout.VERTICAL
        }
    }

    override fun onResume() {
        super.onResume()
        // The cast and !! require the host to be a MainActivity; otherwise onResume throws.
        val mainActivity = activity as MainActivity?
        mainActivity!!.setActionBarTitle(getString(R.string.panic))
    }
}
