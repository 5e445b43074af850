/*
 * Routes a click to one of several screen actions chosen by an integer mode. The four untyped
 * slots (owner, argument, holder, payload) mean different things in each mode, and each branch
 * casts them back to concrete types. Modes 0 and 1 open a timeline, 2 opens the device form, 3
 * shares a video, 4 and 5 add a camera to the mosaic or report a selection, and any other value
 * opens a camera picker. Callers must fill the slots with exactly the types their mode casts to,
 * or the click throws.
 */
package br.tv.cdn.nvr.device

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.DismissDialogRunnable
import br.tv.cdn.nvr.files.FilesDevice
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.mosaic.MosaicFragment
import br.tv.cdn.nvr.records.RecordService
import br.tv.cdn.nvr.records.TimelineFragment
import br.tv.cdn.nvr.utils.AddToMosaic
import br.tv.cdn.nvr.utils.CamList
import br.tv.cdn.nvr.utils.SelectCamFragment
import br.tv.cdn.nvr.utils.ThumbList

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import kotlin.jvm.internal.Ref

class ActionClickListener(
    private val owner: Any?,
    private val argument: Any?,
    private val holder: Any?,
    private val payload: Any?,
    private val mode: Int) : View.OnClickListener {
    /**
     * Only reorders its parameters: the view goes into holder and payload stays payload, which is
     * the layout the branches that cast holder to a View expect.
     */
    constructor(fragment: Fragment, argument: Any?, payload: Any?, view: View?, mode: Int) : this(
        fragment, argument, view, payload, mode)
    /**
     * Puts the token in argument, parentDevice in holder and the camera in payload, which is the
     * layout modes 4 and 5 read (argument as String, holder as a device list).
     */
    constructor(fragment: Fragment, camera: CameraDTO, token: String, parentDevice: ArrayList<*>, mode: Int) :
            this(fragment, token, parentDevice, camera, mode)

    override fun onClick(view: View) {
        when(mode) {
        0 -> { // CameraDetails
            val cam = owner as CameraDetails
            val token = argument as String
            val camera = payload as CameraDTO
            val fragment = TimelineFragment()
            val bundle = Bundle()

            val recordService = RecordService(cam.requireContext())
            // Dates are fetched for the payload camera's id, whereas the cameraDTO entry below is
            // taken from cam.camera.
            val availableDates = recordService.fetchValidDates(camera.id, token)
            val json = Gson()
            bundle.putString("deviceDTO", cam.device?.toJson())
            bundle.putString("cameraDTO", cam.camera?.toJson())
            // Gson turns the dates into a JSON string so they can travel in the Bundle next to the
            // two DTO JSON strings under fixed keys.
            bundle.putString("validDates", json.toJson(availableDates))
            fragment.arguments = bundle

            val act = holder as View?

            val ctx = act?.context
            // The holder view's context must be an AppCompatActivity; a null holder leaves ctx
            // null and this cast throws.
            val transaction = (ctx as AppCompatActivity)
                .supportFragmentManager.beginTransaction()
            transaction.replace(R.id.nav_container, fragment, null)
                .addToBackStack(null)
                .commit()
        }

        1 -> { // DeviceCamDetails
            val cam = owner as DeviceCamDetails
            val cameraRef = payload as Ref.ObjectRef<CameraDTO?>
            val fragment = TimelineFragment()
            val bundle = Bundle()
            val recordService = RecordService(cam.requireContext())
            val availableDates =
                cameraRef.element?.let { recordService.fetchValidDates(it.id, argument as String) }
            val act = holder as View?
            if (GlobalVariables.gridMap[cameraRef.element?.id] != true) {
                Toast.makeText(act!!.context, R.string.no_recods, Toast.LENGTH_SHORT).show()
            } else {
                val json = Gson()
                bundle.putString("deviceDTO", cam.deviceDTO.toJson())
                bundle.putString("cameraDTO", cameraRef.element?.toJson())
                bundle.putString("validDates", json.toJson(availableDates))
                fragment.arguments = bundle
                val ctx = act?.context
                val transaction = (ctx as AppCompatActivity)
                    .supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_container, fragment, null)
                    .addToBackStack(null)
                    .commit()
            }
        }

        2 -> { // opens CreateUpdateDevice
            val costumeDialog = owner as Dialog
            val model = payload as List<String>?
            costumeDialog.show()
            val addBtn = argument as FloatingActionButton
            addBtn.visibility = View.GONE
            val ctx = (holder as android.view.View?)?.context
            val activity = ctx as AppCompatActivity
            val fragment = CreateUpdateDevice()
            val bundle = Bundle()
            // The cast needs payload to be an ArrayList or null; any other List implementation
            // throws here.
            bundle.putStringArrayList("modelArray", model as ArrayList<String>?)
            fragment.arguments = bundle
            val transaction = activity
                .supportFragmentManager.beginTransaction()
            transaction.replace(R.id.nav_container, fragment, null)
                .addToBackStack(null)
                .commit()
            // Posting puts the dismissal on the button's message queue, so it runs after this
            // click handler returns rather than immediately.
            addBtn.post(DismissDialogRunnable(costumeDialog, 3))
        }

        3 -> {
            val fileUri = argument as Uri
            val ctx = holder as Context
            val costumeDialog = payload as Dialog
            // A one-element list is sent, and the read-permission flag lets the receiving app open
            // the Uri.
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            val uriArray = ArrayList<Uri>()

            uriArray.add(fileUri)
            intent.type = "video/*"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(intent)
            // If no app handles the intent, startActivity throws before this line and the dialog
            // stays open.
            costumeDialog.dismiss()
        }

        4 -> {
            val camListFragment = owner as CamList
            val camera = payload as CameraDTO
            val deviceDto = holder as List<DeviceDTO>
            val myView = camListFragment.view
            // Once the fragment's view is gone, the click does nothing.
            if (myView != null) {
                val fab = camListFragment.anchorView
                // anchorView picks the path: when present, the camera is added to the mosaic at
                // this fragment's index; when null, the selection goes to the parent adapter with
                // the clicked view.
                if (fab != null) {
                    val addToMosaic = AddToMosaic()
                    addToMosaic
                        .addCameraToMosaic(
                            camera,
                            argument as String,
                            myView,
                            camListFragment.index,
                            fab,
                            camListFragment.selectCamFragment)
                } else {
                    camListFragment.parentAdapter.onCameraSelected(view, camera, deviceDto)
                }
            }
        }

        5 -> {
            val camListFragment = owner as ThumbList
            val camera = payload as CameraDTO
            val deviceDto = holder as List<DeviceDTO>
            val myView = camListFragment.view
            if (myView != null) {
                val fab = camListFragment.anchorView
                if (fab != null) {
                    val addToMosaic = AddToMosaic()
                    addToMosaic
                        .addCameraToMosaic(
                            camera,
                            argument as String,
                            myView,
                            camListFragment.position,
                            fab,
                            camListFragment.selectCamFragment)
                } else {
                    camListFragment.parentAdapter.onCameraSelected(view, camera, deviceDto)
                }
            }
        }

        else -> {
            // Every mode outside 0 to 5 lands here, so a wrong mode number shows up as a cast
            // failure on FilesDevice.
            val fragment = owner as FilesDevice
            val builder = payload as AlertDialog.Builder
            // With no cameras, or all of them inactive, only an alert is shown and no picker
            // opens.
            if(fragment.cams.isEmpty() || MosaicFragment.allCamsInactive(fragment.cams)) {
                builder.setTitle(fragment.getString(R.string.atention))
                builder.setMessage(fragment.getString(R.string.no_have_cams_to_show))
                builder.create()
                builder.show()
            } else {
                // The user cannot cancel this spinner dialog; it is handed to SelectCamFragment,
                // which receives it for closing.
                val costumeDialog = Dialog((holder as android.view.View).context)
                costumeDialog.setContentView(R.layout.spinner_layout)
                costumeDialog.setCancelable(false)
                costumeDialog.window?.setBackgroundDrawable(ColorDrawable(0))
                costumeDialog.show()
                val dialog = SelectCamFragment(
                    fragment.devices.toTypedArray(),
                    fragment.cams, 0, null, costumeDialog
                )

                fragment.activity?.let { dialog.show(it.supportFragmentManager, "SelectCamDialog") }
            }
        }
        }
    }
}
