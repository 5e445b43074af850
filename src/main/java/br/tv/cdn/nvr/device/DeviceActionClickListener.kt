/*
 * Routes taps from many screens through one View.OnClickListener: onClick dispatches on actionId
 * to a private handler, which casts firstArg, secondArg and thirdArg to the types that action
 * expects. A mismatched id and argument set fails only at click time, as a ClassCastException.
 * Handlers either swap a fragment into R.id.nav_container with a back-stack entry, open popups or
 * pickers, or change the visibility of views the caller passed in. The two detail-opening handlers
 * show a non-cancelable spinner first and post its dismissal to the clicked view. Beyond the
 * views, they touch SharedPreferences, ActiveMenu.fabShown and the darkTheme setting.
 */
package br.tv.cdn.nvr.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.DismissDialogRunnable
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.Panic
import br.tv.cdn.nvr.files.FilesAdapter
import br.tv.cdn.nvr.files.ShareDownloadTimer
import br.tv.cdn.nvr.files.VideoDTO
import br.tv.cdn.nvr.message.MessagesFragment
import br.tv.cdn.nvr.message.MessagesMenuListener
import br.tv.cdn.nvr.mosaic.ActiveMenu
import br.tv.cdn.nvr.records.DateSetListener
import br.tv.cdn.nvr.records.TimelineFragment
import br.tv.cdn.nvr.settings.SettingsFragment
import br.tv.cdn.nvr.settings.darkTheme
import br.tv.cdn.nvr.utils.AddToMosaic
import br.tv.cdn.nvr.utils.CamList
import br.tv.cdn.nvr.utils.TryReconnect
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import records.actions.RecordActionListener

/**
 * Click handler shared by several screens: [actionId] selects the action and
 * what the three arguments hold.
 */
class DeviceActionClickListener(val firstArg: Any?, val secondArg: Any?, val thirdArg: Any?, val actionId: Int) : View.OnClickListener {

    /**
     * Reorders the ActiveMenu call site onto the primary constructor: activeMenu first, parentView
     * second, device third, and action 4, which runs shareLocation.
     */
    constructor(device: DeviceDTO?, activeMenu: ActiveMenu, parentView: View) : this(activeMenu, parentView, device, 4)

    /**
     * The else branch takes every id that is not 0 to 8, so an unknown id runs quickBack and its
     * casts.
     */
    override fun onClick(v: View) {
        when (actionId) {
            //CameraAdapter
            0 -> changeCameraViewVisibility(v)
            //DeviceAdapter
            1 -> deviceItemClick(v)
            //MessageFragment
            2 -> quickMessageOptions()
            //MuralAdapter
            3 -> hideProgressBtnMural()
            //ActiveMenu
            4 -> shareLocation()
            //TimelineFragment
            5 -> setDatePickerDialog()
            //CamList
            6 -> addToMosaic()
            //TryReconnect
            7 -> reconnect()
            //FilesAdapter
            8 -> playerOptions()
            //SettingsFragment
            else -> quickBack()
        }
    }

    /**
     * Permission is checked inside the provider loop, which is why the missing-permission lint
     * warning is suppressed for the whole method. Either opens Panic for a device at zero
     * coordinates, or shares a maps link for the device's position or, when it has none, the
     * phone's last known position.
     */
    @SuppressLint("MissingPermission")
    private fun shareLocation() {
        val activeMenu = firstArg as ActiveMenu
        val parentView = secondArg as View
        val panic = Panic()
        val arguments = Bundle()
        val device = thirdArg as DeviceDTO?
        val myContext = parentView.context
        // A zero latitude or longitude counts as no position and opens Panic with the device
        // serialized as JSON. With a null device both comparisons are null == 0.0, which is false,
        // so a null device goes to the else branch.
        if (device?.latitude == 0.0 || device?.longitude == 0.0) {
            arguments.putString("deviceDTO", device?.toJson())
            panic.arguments = arguments
            myContext
                .let {
                    it as AppCompatActivity
                    val transaction = it.supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.nav_container, panic, null)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
        } else {
            val locationService = Context.LOCATION_SERVICE
            val locationManager = myContext.getSystemService(locationService) as LocationManager
            val providers: MutableList<String> = locationManager.getProviders(true)
            var myLastLocation: Location? = null
            // A null latitude, or a null device, means the phone's own position is used. Providers
            // are tried from the end of the list backwards, and the first non-null last known
            // location wins: with three providers, indices 2, 1 and 0 are tried in that order.
            if (device?.latitude == null) {
                for (i in providers.size - 1 downTo 0) {
                    // A provider is skipped only when both fine and coarse permission are missing;
                    // either one is enough. The check does not depend on i, so without either
                    // permission every provider is skipped and the toast below is shown.
                    if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) continue
                    }
                    myLastLocation = locationManager.getLastKnownLocation(providers[i])

                    if (myLastLocation != null) {
                        break
                    }
                }
            } else {
                // Reaching here requires a non-null latitude, and the !! on longitude also
                // requires a non-null longitude. The provider string only labels the Location.
                myLastLocation = Location("me")
                myLastLocation.latitude = device.latitude!!
                myLastLocation.longitude = device.longitude!!
            }

            if (myLastLocation != null) {
                val intent = Intent(Intent.ACTION_SEND)
                // fabShown guards against repeated shares: it is set before the chooser opens and
                // cleared 5000 ms later, so further taps within those 5 s do nothing.
                if (!activeMenu.fabShown) {
                    activeMenu.fabShown = true
                    // The coordinates go into the saddr parameter unformatted, so latitude -23.5
                    // and longitude -46.6 give saddr=-23.5,-46.6.
                    val shareBody = "http://maps.google.com/maps?saddr="+myLastLocation.latitude +","+myLastLocation.longitude

                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT,myContext.getString(R.string.this_is_my_location)+" "+  shareBody)
                    myContext.startActivity(Intent.createChooser(intent, "Share via"))
                    Handler(Looper.getMainLooper()).postDelayed(Runnable { activeMenu.fabShown = false }, 5000)
                }
            } else {
                // No fix from any provider, including when none is enabled and the loop never
                // runs, ends here.
                Toast.makeText(
                    myContext,
                    myContext.getString(R.string.no_have_permission_to_this_action),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Opens CameraDetails for the tapped camera, passing the camera and its device as JSON
     * arguments.
     */
    private fun changeCameraViewVisibility(v: View) {
        val holder = firstArg as CameraAdapter.MyViewHolder
        val dvrDtoCamera = secondArg as CameraDTO
        val deviceDTO = thirdArg as DeviceDTO
        val thisView = holder.itemView
        val spinnerDialog = Dialog(thisView.context)

        spinnerDialog.setContentView(R.layout.spinner_layout)
        spinnerDialog.setCancelable(false)
        spinnerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        spinnerDialog.show()
        val cameraDetails = CameraDetails()
        // secondsStart is reset to 0 each time a camera's details are opened; apply() updates the
        // in-memory value at once and writes to disk in the background.
        val editor = PreferenceManager.getDefaultSharedPreferences(thisView.context).edit()
        editor.putLong("secondsStart", 0L)
        editor.apply()
        val arguments = Bundle()
        arguments.putString("deviceDTO", deviceDTO.toJson())
        arguments.putString("cameraDTO", dvrDtoCamera.toJson())
        cameraDetails.arguments = arguments
        // The cast requires the item view's context to be an AppCompatActivity.
        thisView.context
            .let {
                it as AppCompatActivity
                val transaction = it.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.nav_container, cameraDetails, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        // Posting the dismissal queues it behind work already waiting on the view's thread, so the
        // spinner stays up while the asynchronous fragment commit is pending.
        v.post (DismissDialogRunnable(spinnerDialog, 1))
    }


    private fun deviceItemClick(v: View) {
        val device = thirdArg as DeviceDTO
        val holder = firstArg as DeviceAdapter.MyViewHolder
        val deviceType = secondArg as String?
        val thisView = holder.view
        val spinnerDialog = Dialog(thisView.context)

        spinnerDialog.setContentView(R.layout.spinner_layout)
        spinnerDialog.setCancelable(false)
        spinnerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        spinnerDialog.show()

        // Only the exact string "dvr" opens DeviceDvrDetails; any other value, null included,
        // opens DeviceCamDetails.
        val deviceDetails: Fragment = if (deviceType=="dvr") DeviceDvrDetails() else DeviceCamDetails()
        DeviceAdapter.MyViewHolder.openDeviceDetails(deviceDetails, thisView, device)
        v.post (DismissDialogRunnable(spinnerDialog, 2))
    }

    private fun quickMessageOptions() {
        // The list is only tested for emptiness, so its element type is never relied on.
        val messages = thirdArg as List<*>
        val messagesFragment = firstArg as MessagesFragment
        val buttonCreateMessage = secondArg as FloatingActionButton

        val optionsMenu = PopupMenu(messagesFragment.context, buttonCreateMessage)
        val inflater: MenuInflater = optionsMenu.menuInflater
        inflater.inflate(R.menu.create_message, optionsMenu.menu)
        optionsMenu.show()
        // With no messages the create_mural item is hidden.
        if (messages.isEmpty())
            optionsMenu.menu.findItem(R.id.create_mural).isVisible = false
        optionsMenu.setOnMenuItemClickListener( MessagesMenuListener(messagesFragment))
    }

    /**
     * Puts the action text on the mural button and removes the progress label from the layout
     * entirely (GONE, not INVISIBLE).
     */
    private fun hideProgressBtnMural() {
        val btnMural = firstArg as TextView
        val progressFollow = thirdArg as TextView
        val action: String = secondArg as String
        btnMural.text = action
        progressFollow.visibility = View.GONE
    }


    private fun addToMosaic() {
        val camFrag: CamList = firstArg as CamList
        val dvrCamera = secondArg as CameraDTO
        val view = camFrag.view
        val anchorView = camFrag.anchorView
        // Nothing happens when either the CamList view or its anchor view is null.
        if (view != null && anchorView != null) {
            val mosaic = AddToMosaic()
            // thirdArg is cast to String only inside the null check, so a wrong type fails only
            // when both views exist.
            mosaic.addCameraToMosaic(
            dvrCamera,
                thirdArg as String,
            view, camFrag.index,
            anchorView,
            camFrag.selectCamFragment
        )
        }
    }
    /**
     * Opens a date picker preset to today and limited to the days in firstArg.
     */
    private fun setDatePickerDialog() {
        val mutableEquipments = thirdArg as Map<*, *>
        val timeline = secondArg as TimelineFragment
        val calendar: Calendar = Calendar.getInstance()
        val year:Int = calendar.get(Calendar.YEAR)
        // The month comes straight from Calendar, which counts January as 0.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // The callback passed here is null; DateSetListener, carrying the timeline and equipment
        // map, is attached after show().
        val dpd = DatePickerDialog.newInstance(null, year, month, day)
        @Suppress("UNCHECKED_CAST")
        dpd.setSelectableDays(firstArg as Array<Calendar>)
        dpd.show(timeline.parentFragmentManager, "DatePickerDialog")
        dpd.setOnDateSetListener(DateSetListener(timeline, mutableEquipments))
    }

    /**
     * Hides the button and shows the spinner for 2000 ms, then restores both.
     */
    private fun reconnect() {
        val tryReconnect = thirdArg as TryReconnect
        val view = firstArg as Button
        val progressCircular: ProgressBar = secondArg as ProgressBar
        view.visibility = View.GONE
        progressCircular.visibility = View.VISIBLE
        // The connection is checked once, after the fixed delay, not while it runs.
        Handler(Looper.getMainLooper()).postDelayed({
            view.visibility = View.VISIBLE
            progressCircular.visibility = View.GONE
            // Online again: the bottom bar's current section is opened anew.
            val activity = tryReconnect.activity as? MainActivity
            if (activity != null && activity.hasInternetConnection(activity)) {
                val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
                nav.selectedItemId = nav.selectedItemId
            }
        }, 2000)
    }

    /**
     * Shows the fab container with a fade-in and wires share, watch and delete to the record's
     * path; ShareDownloadTimer receives the container and the fade-out animation.
     */
    private fun playerOptions() {
        val record = firstArg as VideoDTO
        val holder = secondArg as FilesAdapter.MyViewHolder
        val rootView = thirdArg as View

        val uri: Uri = Uri.parse(record.path)
        // The three buttons are looked up as nullable and wired only if found, while fabContainer
        // must exist.
        val btnShare:FloatingActionButton? = rootView.findViewById(R.id.share)
        val btnWatch:FloatingActionButton? = rootView.findViewById(R.id.watch)
        val btnDelete:FloatingActionButton? = rootView.findViewById(R.id.deleteCam)
        val layout: LinearLayout = rootView.findViewById(R.id.fabContainer)
        val thisView:View = holder.view
        val fadeIn: android.view.animation.Animation = AnimationUtils.loadAnimation(thisView.context, R.anim.fab1_show)
        val fadeOut: android.view.animation.Animation = AnimationUtils.loadAnimation(thisView.context, R.anim.fab1_hide)
        val timer1 = ShareDownloadTimer(layout, fadeOut)
        layout.visibility = View.VISIBLE
        timer1.start()
        layout.startAnimation(fadeIn)
        // Share and delete get the list item view, watch gets the root view; the trailing number
        // differs per button.
        btnShare?.setOnClickListener(RecordActionListener(uri, thisView, 0))
        btnWatch?.setOnClickListener(RecordActionListener(uri, rootView, 1))
        btnDelete?.setOnClickListener(RecordActionListener(uri, thisView, 2))
    }

    /**
     * Applies the dark-mode switch: sets the app-wide night mode, updates the darkTheme setting
     * and stores it under the "darkTheme" key.
     */
    private fun quickBack() {
        val editor = thirdArg as SharedPreferences.Editor
        val switchDark = firstArg as SwitchMaterial
        val fragment = secondArg as SettingsFragment
        if (switchDark.isChecked) {
            // Changing the default night mode makes AppCompat recreate started activities, so the
            // settings screen can be rebuilt right after this.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            switchDark.text = fragment.getString(R.string.enable_dark)
            darkTheme = true
            editor.putBoolean("darkTheme", (true))
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            switchDark.text = fragment.getString(R.string.disable_dark)
            darkTheme = false
            editor.putBoolean("darkTheme", (false))
        }
        // One apply() stores whichever value the branch wrote, through the editor the caller
        // passed in.
        editor.apply()
    }
}
