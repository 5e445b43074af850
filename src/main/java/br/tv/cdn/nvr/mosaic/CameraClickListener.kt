/*
 * Handles taps on a camera in two modes, chosen by which constructor built it. In live-view mode a
 * tap shows a spinner and starts FabContainerCoroutine on the IO dispatcher with the saved token
 * and the camera. In record mode a tap opens TimelineFragment if the grid map allows records for
 * the camera, and otherwise shows a toast. The spinner is handed on to the coroutine or to a
 * posted DismissDialogRunnable.
 */
package br.tv.cdn.nvr.mosaic

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.DismissDialogRunnable
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.records.TimelineFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraClickListener : View.OnClickListener {
    /**
     * device holds a DeviceDTO when viewType is 1 and the ZoomableTextureView when viewType is 0,
     * so each branch of onClick casts it to what its constructor stored.
     */
    private val cam: CameraDTO?; private val device: Any?; private val viewType: Int
    private val activeMenu: ActiveMenu; private val parentView: View

    constructor(cam: CameraDTO?, activeMenu: ActiveMenu, parentView: View, device: DeviceDTO?) {
        this.viewType = 1; this.cam = cam; this.activeMenu = activeMenu
        this.parentView = parentView; this.device = device
    }

    /**
     * Live-view mode, viewType 0: the texture view is kept in device only for its context.
     */
    constructor(activeMenu: ActiveMenu, parentView: View, lastView: ZoomableTextureView, cam: CameraDTO?) {
        this.viewType = 0; this.cam = cam; this.activeMenu = activeMenu
        this.parentView = parentView; this.device = lastView
    }

    override fun onClick(v: View) {
        when (viewType) {
            0 -> v.also {
                parentView.also {
                    MosaicFragment.createSpinnerDialog(it.context).also { dialogBox ->
                        dialogBox.show()
                        // The token is read from the default shared preferences; if getString
                        // gives null, the click ends with the spinner already shown.
                        val token = PreferenceManager.getDefaultSharedPreferences((device as ZoomableTextureView).context)
                            .getString("token", "") ?: return
                        // Only a non-null camera starts the coroutine, which also receives the
                        // spinner and the parent view.
                        cam?.also { camDTO ->
                            CoroutineScope(Dispatchers.IO).launch(
                                block = FabContainerCoroutine(
                                    token, camDTO, dialogBox, it
                                )
                            )
                        }
                    }
                }
            }
            else -> v.also { clickedView ->
                parentView.also {
                    // gridMap marks which camera ids have records; a null map, an unknown id or a
                    // false entry all lead to the toast.
                    if (GlobalVariables.gridMap?.get(cam?.id) == true) {
                        val timeBundle = Bundle()
                        // The spinner shown here is dismissed by DismissDialogRunnable, which is
                        // posted to the clicked view after the transaction is committed.
                        TimelineFragment().also { timelineFragment ->
                            (MosaicFragment.createSpinnerDialog(it.context).also { dialog ->
                                dialog.show()
                            }).also { dialogView ->
                                timeBundle.putString("cameraDTO", cam?.toJson())
                                // Both DTOs are passed as JSON strings in the fragment arguments;
                                // a null camera or device stores a null string.
                                timeBundle.putString("deviceDTO", (device as DeviceDTO?)?.toJson())
                                timelineFragment.arguments = timeBundle
                                it.context.run {
                                    (this as AppCompatActivity).supportFragmentManager.beginTransaction().run {
                                        // Adding to the back stack lets Back return to the
                                        // previous screen.
                                        replace(R.id.nav_container, timelineFragment, null); addToBackStack(null); commit()
                                    }
                                }
                            }.run { clickedView.post(DismissDialogRunnable(this, 4)) }
                        }
                    } else {
                        Toast.makeText(
                            it.context, it.context.getString(R.string.this_can_no_have_records),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }
}
