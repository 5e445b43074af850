/*
 * Handles clicks for several screens with one listener. The mode picks the branch, and target and
 * extra are cast to the types that branch expects, so a caller that pairs a mode with other types
 * gets a ClassCastException on click. Mode 0 shares the last known location through a chooser.
 * Modes 1 to 3 change visibility or hints in place. Modes 4 to 6, and any other value, open a
 * fragment in nav_container with a JSON string argument and a back-stack entry. The state kept
 * across clicks is the BooleanRef passed for mode 0 and the secondsStart preference written by
 * modes 5 and 6.
 */
package br.tv.cdn.nvr

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.AddCamera
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.CameraDetails
import br.tv.cdn.nvr.device.CreateUpdateDevice
import br.tv.cdn.nvr.device.DeviceDvrDetails
import br.tv.cdn.nvr.device.SubscriptionDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.subscription.SubscriptionAdapter
import br.tv.cdn.nvr.subscription.SubscriptionCamsAdapter
import br.tv.cdn.nvr.subscription.SubscriptionsDetails
import br.tv.cdn.nvr.user.CreateUpdateUserFragment
import br.tv.cdn.nvr.user.User
import br.tv.cdn.nvr.user.UserAdapter

import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.Gson

import kotlin.jvm.internal.Ref

class ActionClickListener(val mode: Int,
                          val target: Any?,
                          val extra: Any?) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {  // Selection to share
                val panic = target as Panic
                // extra is a mutable BooleanRef, so the flag set below persists for later taps on
                // this listener and can be cleared by the delayed runnable.
                val sendIntentBool = extra as Ref.BooleanRef
                val locationProvider: LocationManager = panic.context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                var gps_loc: Location? = null
                // getProviders(true) lists only enabled providers, and the loop walks them from
                // last to first. A provider is queried only when both fine and coarse permission
                // are granted; otherwise every iteration is skipped and gps_loc stays null.
                val providers = locationProvider.getProviders(true)
                for (i in providers.size - 1 downTo 0) {
                    if (panic.context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) } == PackageManager.PERMISSION_GRANTED
                        && panic.context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_COARSE_LOCATION) } == PackageManager.PERMISSION_GRANTED
                    ) {
                        gps_loc = locationProvider.getLastKnownLocation(providers[i])
                        if (gps_loc != null) break // Stop at the first provider that has a known location
                    }
                }
                // A null location comes either from a missing permission or from providers with no
                // cached fix, and both cases lead to the same no-permission toast.
                if (gps_loc != null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    val locationText = "http://maps.google.com/maps?saddr=" + gps_loc.latitude + "," + gps_loc.longitude
                    // THIS CODE STEP WILL OPEN ALL THE APP AVAILABLE TO SHARE TEXT
                    if (!sendIntentBool.element) {
                        // The shared flag is set before the chooser opens, so further taps skip
                        // the chooser while it stays true. A runnable posted 5000 ms later on the
                        // main thread resets it.
                        sendIntentBool.element = true
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, panic.getString(R.string.this_is_my_location) + " " + locationText)
                        panic.startActivity(Intent.createChooser(intent, "Share via"))
                        Handler(Looper.getMainLooper())
                            .postDelayed(Runnable { sendIntentBool.element = false }, 5000)
                    }
                } else {
                    Toast.makeText(
                        panic.context,
                        panic.getString(R.string.no_have_permission_to_this_action),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            1 -> {
                var createUpdateDevice = target as CreateUpdateDevice
                // True only when the stored service entry equals the R.string.cam text
                // for this context.
                var enableFormToSubs =
                    createUpdateDevice.serviceMap.get(GlobalVariables.serviceKey) == createUpdateDevice.requireContext().getString(R.string.cam)
                var isGeneric = GlobalVariables.deviceType == "GENERIC"
                // A checked switch hides both containers. An unchecked switch shows
                // noGenericContainerView and shows rtspContainerView only when both flags hold.
                // For example, deviceType GENERIC with a service other than the cam text leaves
                // RTSP hidden.
                if ((extra as SwitchMaterial).isChecked) {
                    createUpdateDevice.noGenericContainerView.visibility = View.GONE
                    createUpdateDevice.rtspContainerView.visibility = View.GONE
                } else {
                    createUpdateDevice.noGenericContainerView.visibility = View.VISIBLE
                    if (isGeneric && enableFormToSubs)
                        createUpdateDevice.rtspContainerView.visibility = View.VISIBLE
                    else
                        createUpdateDevice.rtspContainerView.visibility = View.GONE
                }
            }
            2 -> {
                // Show in the hint whether the switch is active
                val switch = target as SwitchMaterial
                // The view is used only for its context, to resolve the hint strings.
                val view = extra as View
                if(switch.isChecked){
                    switch.hint =  view.context.getString(R.string.active)
                }else{
                    switch.hint = view.context.getString(R.string.inactive)
                }
            }
            3 -> {
                val deviceDvrDetails = target as DeviceDvrDetails
                val switch = extra as Switch
                // This branch only forwards the switch, and the hint text is set by
                // DeviceDvrDetails.updateStatusHint.
                deviceDvrDetails.updateStatusHint(switch)
            }
            4 -> {
                val deviceDvrDetails = target as DeviceDvrDetails
                val addCameraFragment = AddCamera()
                val bundle = Bundle()
                // The device goes to AddCamera as a JSON string under deviceDTO. If device is
                // null, toJson is skipped and the key holds null.
                bundle.putString("deviceDTO", deviceDvrDetails.device?.toJson())
                addCameraFragment.arguments = bundle
                // extra must be a view inside an AppCompatActivity, because its context is cast to
                // reach the support fragment manager; a null extra fails the cast.
                val activity: AppCompatActivity = (extra as View?)?.context as AppCompatActivity
                val transaction: FragmentTransaction =
                    activity.supportFragmentManager.beginTransaction()
                // Replacing nav_container and adding the transaction to the back stack lets the
                // back button return to the screen shown before.
                transaction.replace(R.id.nav_container, addCameraFragment, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
            5 -> {
                val subscriptionDTO = target as Ref.ObjectRef<*>
                val myViewHolder = extra as SubscriptionAdapter.MyViewHolder
                // A null element means no subscription is bound to this row, so the click does
                // nothing.
                if (subscriptionDTO.element != null) {
                    val fragment: Fragment
                    fragment = SubscriptionsDetails()
                    val subscriptionINFO = subscriptionDTO.element as SubscriptionDTO

                    myViewHolder.rowView.apply {
                        // secondsStart is reset to 0 before the details screen opens. apply
                        // updates the in-memory preferences at once and writes to disk in the
                        // background, so later reads in this process already see 0.
                        val editor =
                            PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putLong(
                            "secondsStart",
                            0
                        )
                        editor.apply()

                        val bundle = Bundle()
                        bundle.putString("subscriptionDTO", subscriptionINFO.toJson())
                        fragment.arguments = bundle

                        // Inside apply, context is the row view's context, and it must be an
                        // AppCompatActivity for the cast to pass.
                        val activity: AppCompatActivity? = context as AppCompatActivity
                        val transaction: FragmentTransaction =
                            activity?.supportFragmentManager?.beginTransaction() as FragmentTransaction
                        transaction.replace(R.id.nav_container, fragment, null)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                }
            }
            6 -> {
                val myViewHolder = target as SubscriptionCamsAdapter.MyViewHolder
                // Same steps as mode 5: reset secondsStart, pass the camera as JSON under
                // cameraDTO, then open CameraDetails in nav_container.
                val cameraDTO = extra as CameraDTO
                val fragment: Fragment
                fragment = CameraDetails()
                myViewHolder.rowView.apply {
                    val editor =
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                    editor.putLong(
                        "secondsStart",
                        0
                    )
                    editor.apply()

                    val bundle = Bundle()
                    bundle.putString("cameraDTO", cameraDTO.toJson())
                    fragment.arguments = bundle

                    val activity: AppCompatActivity? = context as AppCompatActivity
                    val transaction: FragmentTransaction =
                        activity?.supportFragmentManager?.beginTransaction() as FragmentTransaction
                    transaction.replace(R.id.nav_container, fragment, null)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }
            else ->{
                // Any mode other than 0 to 6 lands here. The User is serialized with Gson under
                // userDTO and handed to CreateUpdateUserFragment.
                val myViewHolder = target as UserAdapter.MyViewHolder
                val userDTO = extra as User
                val fragment = CreateUpdateUserFragment()
                val bundle = Bundle()
                bundle.putString("userDTO", Gson().toJson(userDTO))
                fragment.arguments = bundle
                val activity: AppCompatActivity? =
                    myViewHolder.view.context as AppCompatActivity
                val transaction: FragmentTransaction =
                    activity?.supportFragmentManager?.beginTransaction() as FragmentTransaction
                transaction.replace(R.id.nav_container, fragment, null)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
    }
}
