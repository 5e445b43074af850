/*
 * Builds the action menu for one mosaic camera and hides it again after four seconds.
 * showFabContainer finds the buttons in the given view and sets the title from the device and
 * camera data in GlobalVariables. It picks which buttons show from the alarm and grid maps,
 * animates the container in and binds each button to a click listener. A shared main-thread
 * handler in GlobalVariables carries the delayed hide task, and each call clears that handler
 * first.
 */
package br.tv.cdn.nvr.mosaic

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceActionClickListener
import br.tv.cdn.nvr.device.DeviceDTO
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ActiveMenu : MosaicFragment() {
    lateinit var fabContainer: LinearLayout
    var fabShown: Boolean = false
    fun showFabContainer(
        view: View,
        itemView: ZoomableTextureView,
        player: ExoPlayer,
        item: MediaItem?,
        camera: CameraDTO?,
        device: DeviceDTO?,
        index: Int,
        position: Int,
        uriString: String
    ) {
        // Clearing every pending callback and message on the shared handler cancels the hide task
        // posted by an earlier call, so reopening the menu restarts its four-second timer. The
        // handler is created on the main looper only when none exists yet.
        if (GlobalVariables.handler != null)
            GlobalVariables.handler!!.removeCallbacksAndMessages(null)
        else
            GlobalVariables.handler = Handler(Looper.getMainLooper())

        // This one is a delegated lazy and loads at its first read, the startAnimation call below.
        // The hide animation stays a Lazy object handed to FabHideRunnable, so it loads only if
        // that value is read.
        val showFabAnimation by lazy { AnimationUtils.loadAnimation(view.context, R.anim.fab1_show) }
        val hideFabAnimation = lazy { AnimationUtils.loadAnimation(view.context, R.anim.fab1_hide) }

        val menuCams = view.findViewById<LinearLayout>(R.id.menu_cams)
        fabContainer = view.findViewById(R.id.fabContainer)
        val retryCam = view.findViewById<FloatingActionButton>(R.id.retry)
        val recordCam = view.findViewById<FloatingActionButton>(R.id.recordCam)
        val fullscreenCam = view.findViewById<FloatingActionButton>(R.id.fullscreenCam)
        val panicCam = view.findViewById<FloatingActionButton>(R.id.panicCam)
        val deleteCam = view.findViewById<FloatingActionButton>(R.id.deleteCam)
        val camTitle = view.findViewById<TextView>(R.id.camTitle)
        val capture = view.findViewById<FloatingActionButton>(R.id.capture)
        val volumeIcon = view.findViewById<FloatingActionButton>(R.id.volume)

        // When the device's model type is "camera", the title is the device name. If that comes
        // out blank, it is "manufacturer - model" from the lookup maps, and a missing lookup
        // prints as null, e.g. "null - null".
        if (GlobalVariables.modelTypeByDeviceId[device?.id] == "camera") {
            camTitle?.text = device?.name
            if ((camTitle == null || camTitle.text == null || camTitle.text == "null" || camTitle.text.isBlank())) {
                camTitle?.text =
                    "${GlobalVariables.manufacturerNames?.get(GlobalVariables.modelManufacturers?.get(device?.modelId))} - ${
                        GlobalVariables.modelNames?.get(device?.modelId)
                    }"

            }
        } else {

            // Other devices show the device name and camera title, falling back to the camera
            // number when the title is empty or null: name Gate with number 3 gives "Gate - 3".
            var cameraTitle = "${device?.name} - ${camera?.title}"
            if (camera?.title == "" || camera?.title == null) {
                cameraTitle = "${device?.name} - ${camera?.number}"
            }
            camTitle?.text = cameraTitle
        }
        if (fabContainer.visibility == View.VISIBLE) {
            // Close the open menu, then build it again for this camera
            fabContainer.visibility = View.GONE
            // The nested call finds the container GONE and so takes the else branch below to set
            // the buttons.
            showFabContainer(
                view,
                itemView,
                player,
                item,
                camera,
                device,
                index,
                position,
                uriString
            )
        } else {
            // A missing alarm entry counts as false. In alarm state only retry, record and panic
            // show.
            if (GlobalVariables.alarmMap[player] == true) {
                retryCam?.visibility = View.VISIBLE
                recordCam?.visibility = View.VISIBLE
                panicCam?.visibility = View.VISIBLE
                fullscreenCam?.visibility = View.GONE
                capture?.visibility = View.GONE
                volumeIcon?.visibility = View.GONE
            } else {
                retryCam?.visibility = View.GONE
                recordCam?.visibility = View.VISIBLE
                panicCam?.visibility = View.VISIBLE
                fullscreenCam?.visibility = View.VISIBLE
                capture?.visibility = View.VISIBLE
                volumeIcon?.visibility = View.VISIBLE
            }
        }

        // This runs after both branches, so the record button hides whenever this camera's grid
        // entry is false or missing, or the map is null.
        if(GlobalVariables.gridMap?.get(camera?.id) != true){
            recordCam?.visibility = View.GONE
        }

        fabContainer.visibility = View.GONE
        fabContainer.startAnimation(showFabAnimation)
        fabContainer.visibility = View.VISIBLE
        menuCams?.visibility = View.VISIBLE
        // Volume below 1.0, e.g. 0.0, gets the silent-mode-off icon; full volume gets the
        // silent-mode icon.
        if (player.volume < 1.0f)
            volumeIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off)
        else
            volumeIcon.setImageResource(android.R.drawable.ic_lock_silent_mode)
        volumeIcon?.setOnClickListener(
            ViewActionClickListener(
                player,
                volumeIcon,
                0
            )
        )
        capture?.setOnClickListener(CameraClickListener(this, view, itemView, camera))
        retryCam?.setOnClickListener(ViewActionClickListener(item, view, 1))
        recordCam?.setOnClickListener(CameraClickListener(camera, this, view, device))
        panicCam?.setOnClickListener(DeviceActionClickListener(device, this, view))
        fullscreenCam?.setOnClickListener(ViewActionClickListener(uriString, view, 2))
        deleteCam?.setOnClickListener(
            RemoveCameraClickListener(
                player,
                position,
                this,
                view,
                itemView
            )
        )

        GlobalVariables.handler?.postDelayed(
            FabHideRunnable(
                this,
                view,
                menuCams,
                hideFabAnimation
            ), 4000
        )

    }

}
