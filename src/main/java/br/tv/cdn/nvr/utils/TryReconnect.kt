/*
 * Shows the retry screen. It inflates try_reconnect and passes the retry button, the progress
 * spinner and this fragment to DeviceActionClickListener with action code 7, and that listener
 * decides what a tap does.
 */
package br.tv.cdn.nvr.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceActionClickListener

class TryReconnect : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.try_reconnect, container, false)
        val btnRetry: Button = view.findViewById(R.id.retry_btn)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_circular)
        btnRetry.setOnClickListener(DeviceActionClickListener(btnRetry, progressBar, this, 7))
        return view
    }
}
