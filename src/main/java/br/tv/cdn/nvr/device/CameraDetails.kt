/*
 * Shows one camera's settings in a form, lets admins edit and save them, and offers delete,
 * favorite and recording buttons. onCreate reads the camera and device from fragment arguments as
 * JSON and loads cached lists and plan data from shared preferences. onCreateView must run after
 * it, since it fills every field, the plan spinner and the switches from those values. Plan
 * choices come from subscriptionsTribe's available and used entries, looked up by id in the
 * subscription list, and picking a plan worth less than the current one sends the user back to
 * Devices. Saving goes through updateCamera, which updates the device and then the camera on an IO
 * coroutine.
 */
package br.tv.cdn.nvr.device

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.ResponseGridDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.utils.Status
import br.tv.cdn.nvr.utils.ThumbService

import com.bumptech.glide.Glide
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraDetails : Fragment() {

    /**
     * Both are parsed in onCreate from the "cameraDTO" and "deviceDTO" arguments. updateCamera
     * changes device's password in place before sending it.
     */
    var camera: CameraDTO? = null
    var device: DeviceDTO? = null
    /**
     * Read once from the "is_admin" preference. It is false when the key is missing, which makes
     * onCreateView lock the form.
     */
    private var isAdmin: Boolean = false
    private var deviceList: List<DeviceDTO>? = null
    private var cameraList: List<CameraDTO>? = null
    private var modelList: List<DeviceModelDTO>? = null
    private var manufactureList: List<DeviceManufactureDTO>? = null
    /**
     * Set in onCreate. Its available and used entries give the subscription ids offered in the
     * plan spinner.
     */
    private lateinit var subscriptionsTribe: TribeSubscriptionDTO
    /**
     * Searched by id for each plan's name and value. Entries may be null.
     */
    private lateinit var subscriptions: List<OrganizationSubscriptionsDTO?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments must hold JSON for CameraDTO and DeviceDTO. A missing argument becomes
        // the text "null" through toString before it is parsed.
        val cameraString = this.arguments?.getString("cameraDTO")
        val mapper = jacksonObjectMapper()
        camera = mapper.readValue<CameraDTO>(cameraString.toString())

        val deviceString = this.arguments?.getString("deviceDTO")
        device = mapper.readValue<DeviceDTO>(deviceString.toString())

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        isAdmin = sharedPref.getBoolean("is_admin", false)

        // Each cached preference below must hold JSON of its type. Gson returns null for an empty
        // string, so a missing key makes the !! throw and the fragment fails to start.
        val gson = Gson()
        val cams = sharedPref.getString("cams", "")
        val camsType = object : TypeToken<List<CameraDTO>>() {}.type
        cameraList = gson.fromJson<List<CameraDTO>>(cams, camsType)!!

        val devcs = sharedPref.getString("devices", "")
        val devcsType = object : TypeToken<List<DeviceDTO>>() {}.type
        deviceList = gson.fromJson<List<DeviceDTO>>(devcs, devcsType)!!

        val models = sharedPref.getString("models", "")
        val modelsType = object : TypeToken<List<DeviceModelDTO>>() {}.type
        modelList = gson.fromJson<List<DeviceModelDTO>>(models, modelsType)!!

        val grids = sharedPref.getString("grids", "")
        val gridType = object : TypeToken<ResponseGridDTO>() {}.type
        // Only checks that the stored grids can be read
        gson.fromJson<ResponseGridDTO>(grids, gridType)!!

        val manufactures = sharedPref.getString("manufactures", "")
        val manuType = object : TypeToken<List<DeviceManufactureDTO>>() {}.type
        manufactureList = gson.fromJson<List<DeviceManufactureDTO>>(manufactures, manuType)!!

        val tribe = sharedPref.getString("subscriptionsTribe", "")
        val tribeType = object : TypeToken<TribeSubscriptionDTO>() {}.type
        subscriptionsTribe = gson.fromJson<TribeSubscriptionDTO>(tribe, tribeType)!!

        val subscription = sharedPref.getString("subscriptions", "")
        val subscriptionType = object : TypeToken<List<OrganizationSubscriptionsDTO>>() {}.type
        subscriptions = gson.fromJson<List<OrganizationSubscriptionsDTO?>>(subscription, subscriptionType)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Assumes the host is an AppCompatActivity. The title comes from the "deviceName"
        // preference and is empty when that key is unset.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val name = sharedPref.getString("deviceName", "")
        actionBar?.title = name
        val view = inflater.inflate(R.layout.camera_datails, container, false)

        val deleteButton = view.findViewById<Button>(R.id.delete)
        deleteButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F44336"))
        val progressBarUpdate = view.findViewById<ProgressBar>(R.id.progressBarUpdate)
        val progressBarDelete = view.findViewById<ProgressBar>(R.id.progressBarDelete)
        val favorito = view.findViewById<Button>(R.id.favorite)
        // Returns a bare view if the stored token is null. The delete, recording and update
        // actions are all given this token.
        val token = sharedPref.getString("token", "") ?: return view
        deleteButton.setOnClickListener(
            ConfirmActionListener(
                0,
                view,
                deleteButton,
                progressBarDelete,
                this,
                token
            )
        )

        val deviceService = DeviceService(requireContext())
        // Without a camera, the view is returned with only the delete listener set.
        val cameraDTO = camera ?: return view

        // Passed to FavoriteToggleListener as a mutable box. It starts false and becomes true when
        // a GlobalVariables.favorites entry has this camera's id.
        val jaExiste = Ref.BooleanRef()
        favorito.text = getText(R.string.favorite_btn)
        // A null favorites skips the loop, so the button keeps the "favorite" label.
        GlobalVariables.favorites?.forEach { item ->
            if (cameraDTO.id == item.cameraId) {
                jaExiste.element = true
                favorito.text = getText(R.string.favorite_btn_rm)
            }
        }

        favorito.setOnClickListener(
            FavoriteToggleListener(
                jaExiste,
                favorito,
                this,
                sharedPref,
                cameraDTO,
                view,
                0
            )
        )
        val imageView = view.findViewById<ImageView>(R.id.cameraImageView)
        // A null file falls back to a request built with asDrawable and no model.
        val imageFile = ThumbService.downloadThumbnail(cameraDTO.id, token)
        val requestManager = Glide.with(imageView.context)

        val requestBuilder = if (imageFile != null) {
            requestManager.load(imageFile)
        } else {
            requestManager.asDrawable()
        }

        requestBuilder.into(imageView)

        val number = view.findViewById<TextInputEditText>(R.id.number)
        number.setText(cameraDTO.number.toString())

        val title = view.findViewById<TextInputEditText>(R.id.camTitle)
        title.setText(cameraDTO.title.toString())

        val hls = view.findViewById<TextInputEditText>(R.id.hls)
        hls.setText(cameraDTO.hls)

        val mp4 = view.findViewById<TextInputEditText>(R.id.mp4)
        mp4.setText(cameraDTO.mp4)

        val rtspText = view.findViewById<TextInputEditText>(R.id.rtsp)
        rtspText.setText(cameraDTO.rtsp)

        val rtmpText = view.findViewById<TextInputEditText>(R.id.rtmpText)
        rtmpText.setText(cameraDTO.rtmp)

        // A camera id missing from GlobalVariables.gridMap counts as false. Without permission,
        // the recording button and its title are hidden further down.
        var didThisCameraHasPermission = false
        if (GlobalVariables.gridMap[cameraDTO.id] ?: false) didThisCameraHasPermission = true

        val subscriptions = view.findViewById<Spinner>(R.id.subscriptions)
        // values maps plan id to plan value for the downgrade check. subscriptionsNames maps each
        // shown name to its plan id, and itens is the spinner's list. The no-plan entry maps to a
        // null id.
        var values = mutableMapOf<Int?, Any?>()
        val subscriptionsMap = this@CameraDetails.subscriptions.associateBy { it?.id }
        var subscriptionsNames = mutableMapOf<String?, Int?>()
        var itens = mutableListOf<String?>()

        subscriptionsNames.put(getString(R.string.no_plan), null)
        itens.add(getString(R.string.no_plan))

        // Offers every available plan that resolves to a subscription with a name and id. Because
        // subscriptionsNames is keyed by name, two plans with the same name keep the later id.
        subscriptionsTribe.available.forEach { item ->
            val subscription = subscriptionsMap[item.subscriptionId]
            if (subscription?.name != null && subscription?.id != null) {
                subscriptionsNames.put(subscription.name, subscription.id)
                values.put(subscription.id, subscription.value)
                itens.add(subscription.name)
            }
        }

        // Adds the camera's current plan from the used entries when its name isn't listed yet, so
        // a plan that is no longer available still shows. Example: if available holds plan 1 "A"
        // and the camera uses plan 2 "B", itens becomes [no plan, A, B].
        subscriptionsTribe.used.forEach { item ->
            if (cameraDTO.subscriptionId == item.subscriptionId) {
                val subscription = subscriptionsMap[item.subscriptionId]
                if (!itens.contains(subscription?.name)) {
                    if (subscription?.name != null && subscription?.id != null) {
                        subscriptionsNames.put(subscription.name, subscription.id)
                        values.put(subscription.id, subscription.value)
                        itens.add(subscription.name)
                    }
                }
            }
        }

        val adapter =
            ArrayAdapter(view.getContext(), R.layout.item_line, itens)
        subscriptions.adapter = adapter

        var selectedItem: String? = ""
        // Picks the name whose id equals the camera's plan id. A camera with no plan matches the
        // no-plan entry's null id. If nothing matches, selectedItem stays empty and getPosition
        // returns -1.
        for ((key, value) in subscriptionsNames) {
            if (value == cameraDTO.subscriptionId) selectedItem = key
        }
        subscriptions.setSelection(adapter.getPosition(selectedItem))

        val status = view.findViewById<SwitchMaterial>(R.id.statusSwitch)
        // Each switch is checked only on an explicit true. A null value leaves it unchecked.
        status.isChecked = cameraDTO.isActive == true

        val justAdmin = view.findViewById<SwitchMaterial>(R.id.onlyAdmin)
        if (cameraDTO.justAdminsCanAccess == true) justAdmin.isChecked = true

        val systemAdminsCanAccess = view.findViewById<SwitchMaterial>(R.id.systemAdminHaveAccess)
        if (cameraDTO.systemAdminsCanAccess == true) systemAdminsCanAccess.isChecked = true

        val rtmpPush = view.findViewById<SwitchMaterial>(R.id.rtmpPush)
        if (cameraDTO.isRtmpSource != null) {
            if (cameraDTO.isRtmpSource != false) rtmpPush.isChecked = true
        }

        val motionDetection = view.findViewById<SwitchMaterial>(R.id.motion_detection)
        if (cameraDTO.isMovementDetection != null) {
            if (cameraDTO.isMovementDetection != false) motionDetection.isChecked = true
        }

        val cameraEventService = CameraEventService(requireContext())

        // Como hasEvent() é suspend, usa lifecycleScope para chamar e depois postar na main thread
        lifecycleScope.launch(Dispatchers.IO) {
            // With no device, hasEvents is false and the switch is hidden. Otherwise its
            // visibility follows the service's answer, which is applied on the main dispatcher
            // because views must be touched there.
            val hasEvents = device?.let { cameraEventService.hasEvent(it.id) } ?: false

            lifecycleScope.launch(Dispatchers.Main) {
                motionDetection.isVisible = hasEvents
            }
        }

        // Chosen once from the switch's initial state. This fragment sets no listener on rtmpPush,
        // so toggling it later doesn't swap the two fields.
        if (rtmpPush.isChecked) {
            rtspText.visibility = View.GONE
            rtmpText.visibility = View.VISIBLE
        } else {
            rtmpText.visibility = View.GONE
            rtspText.visibility = View.VISIBLE
        }

        val gravacao = view.findViewById<MaterialButton>(R.id.gravacao)
        val recordTitle = view.findViewById<TextView>(R.id.recordTitle)
        if (!didThisCameraHasPermission) {
            gravacao.visibility = View.GONE
            recordTitle.visibility = View.GONE
        }
        // The listener is set even when the button is hidden for lack of permission.
        gravacao.setOnClickListener(
            ActionClickListener(this, token, view, cameraDTO, 0)
        )

        // The watcher is added after setText, so the loaded URL doesn't trigger it and
        // rtspPassword stays empty until the user edits the field. The update click reads this var
        // when pressed, so it gets the latest value.
        var rtspPassword = ""
        rtspText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val rtsp = s.toString()
                val list1 = splitAtFirst(rtsp, ":")
                val list2 = splitAtFirst(list1.getOrElse(1) { "" }, ":")
                val list3 = splitAtFirst(list2.getOrElse(1) { "" }, "@")
                // Only a URL with credentials ("user:password@host") carries a password.
                rtspPassword = if (list3.size > 1) list3[0] else ""
            }

            override fun afterTextChanged(s: Editable) {}
        })

        subscriptions.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Inside this block, the qualified subscriptions is the class's plan list, while
                // the unqualified subscriptions is the Spinner. For the plan whose id matches the
                // selected name, its value is compared with the current plan's value, which is 0
                // when the camera has no known plan.
                this@CameraDetails.subscriptions.forEach { item ->
                    val subId = item?.id
                    val selected = subscriptions.selectedItem.toString()
                    if (subId == subscriptionsNames[selected]) {
                        val previousVal = if (values[cameraDTO.subscriptionId] != null) {
                            (values[cameraDTO.subscriptionId]!! as Number).toInt()
                        } else {
                            0
                        }
                        // Example: with a current plan value of 100 and a selected plan value of
                        // 50, 50 < 100, so the user is sent back to Devices with a message. The
                        // item view must be non-null to anchor the Snackbar. Values are cast
                        // through Number because they are stored as Any?.
                        if ((values[item?.id]!! as Number).toInt() < previousVal && view != null) {
                            Handler(Looper.getMainLooper()).post {
                                parentFragmentManager.beginTransaction().replace(R.id.nav_container, Devices(), null)
                                    .addToBackStack(null).commit()
                                Snackbar.make(
                                    view,
                                    getString(R.string.need_to_remove_something),
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val update = view.findViewById<MaterialButton>(R.id.update)

        // Non-admins get a read-only form: the fields are disabled, and the config section,
        // update, delete, rtmpPush and motion detection are hidden.
        if (!isAdmin) {
            view.findViewById<LinearLayout>(R.id.config).visibility = View.GONE
            number.isEnabled = false
            title.isEnabled = false
            status.isEnabled = false
            status.isEnabled = false
            justAdmin.isEnabled = false
            systemAdminsCanAccess.isEnabled = false
            hls.isEnabled = false
            mp4.isEnabled = false
            rtspText.isEnabled = false
            motionDetection.visibility = View.GONE
            subscriptions.isEnabled = false
            update.visibility = View.GONE
            deleteButton.visibility = View.GONE
            rtmpPush.visibility = View.GONE
        }
        // All widgets are passed in so that updateCamera reads their state at click time.
        update.setOnClickListener {
            updateCamera(
                hls,
                mp4,
                title,
                number,
                subscriptionsNames,
                subscriptions,
                rtspText,
                rtmpPush,
                motionDetection,
                justAdmin,
                systemAdminsCanAccess,
                status,
                rtspPassword,
                deviceService,
                token,
                view,
                progressBarUpdate,
                update,
                cameraDTO
            )
        }
        return view
    }

    /**
     * Returns the parts before and after the first match, or a one-element list of str when there
     * is no match. char is compared against single characters, so only a one-character separator
     * can match. Example: ("a:b:c", ":") gives ["a", "b:c"], and an empty str gives [""].
     */
    fun splitAtFirst(str: String, char: String): List<String> {
        for (i in str.indices) {
            if (str[i].toString() == char) {
                return listOf(str.substring(0, i), str.substring(i + 1))
            }
        }
        return listOf(str)
    }

    override fun onDestroyView() {
        // Calls delete on every entry of GlobalVariables.pendingList each time this view is
        // destroyed, including when saving or a plan downgrade replaces it with Devices. The list
        // itself is not cleared here.
        for (it in GlobalVariables.pendingList) {
            it.delete()
        }
        super.onDestroyView()
    }

    /**
     * Validates the form, then sends the device update and the camera update in that order on the
     * IO dispatcher. Every UI change is posted to the main looper, and each exit path calls
     * finishUpdate. If the device update fails, the camera isn't sent. If the camera update fails,
     * the device change has already gone out.
     */
    fun updateCamera(
        hls: TextInputEditText,
        mp4: TextInputEditText,
        title: TextInputEditText,
        number: TextInputEditText,
        subscriptionsNames: MutableMap<String?, Int?>,
        subscriptions: Spinner,
        rtspText: TextInputEditText,
        rtmpPush: SwitchMaterial,
        motionDetection: SwitchMaterial,
        justAdmin: SwitchMaterial,
        systemAdminsCanAccess: SwitchMaterial,
        status: SwitchMaterial,
        rtspPassword: String,
        deviceService: DeviceService,
        token: String,
        view: View,
        progressBarUpdate: ProgressBar,
        update: MaterialButton,
        cameraDTO: CameraDTO
    ) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // At least one of the hls and mp4 fields must be non-empty.
                if (hls.text.toString() == "" && mp4.text.toString() == "") {
                    Handler(Looper.getMainLooper()).post {
                        Snackbar.make(
                            view,
                            getString(R.string.missing_rtsp_or_mp4),
                            Snackbar.LENGTH_SHORT
                        )
                            .show()
                    }
                    finishUpdate(progressBarUpdate, update)
                    return@withContext
                }
                // Copies every stored field first, so fields the form doesn't edit go back
                // unchanged. These include live, hlsShift, deviceId and the timestamps.
                val camera = CameraDTOUpdate(cameraDTO.number, cameraDTO.isActive, cameraDTO.rtsp, cameraDTO.title,
                    cameraDTO.subscriptionId, cameraDTO.id, cameraDTO.live, cameraDTO.hls, cameraDTO.hlsShift,
                    cameraDTO.mp4, cameraDTO.isMovementDetection, cameraDTO.isRtmpSource, cameraDTO.deviceId,
                    cameraDTO.justAdminsCanAccess, cameraDTO.systemAdminsCanAccess, cameraDTO.createdAt, cameraDTO.updatedAt)
                camera.title = title.text.toString()
                // A non-numeric or empty number field asks for the required fields, and nothing is
                // sent.
                camera.number = number.text.toString().toIntOrNull() ?: run {
                    Handler(Looper.getMainLooper()).post {
                        Snackbar.make(view, getString(R.string.obrigatory_fields), Snackbar.LENGTH_SHORT).show()
                    }
                    finishUpdate(progressBarUpdate, update)
                    return@withContext
                }
                // The no-plan entry maps to null, which clears the camera's plan.
                camera.subscriptionId = subscriptionsNames[subscriptions.selectedItem.toString()]
                camera.rtsp = rtspText.text.toString()
                camera.isRtmpSource = rtmpPush.isChecked
                camera.isMovementDetection = motionDetection.isChecked
                camera.justAdminsCanAccess = justAdmin.isChecked
                camera.systemAdminsCanAccess = systemAdminsCanAccess.isChecked
                camera.isActive = status.isChecked

                // A blank extracted value keeps the stored password.
                device?.password = if (rtspPassword.isBlank()) {
                    device?.password
                } else {
                    rtspPassword
                }

                camera.hls = hls.text.toString()
                camera.mp4 = mp4.text.toString()
                camera.rtsp = rtspText.text.toString()

                // The password set above mutates this fragment's device object, so it stays
                // changed even if this request fails. With a null device, no device request is
                // made.
                device?.let {
                    val deviceResponse = deviceService.update(token, it, it.id)
                    if (deviceResponse.status == Status.ERROR) {
                        Handler(Looper.getMainLooper()).post {
                            Snackbar.make(view, getString(R.string.generic_error) + ": " + deviceResponse.message, Snackbar.LENGTH_SHORT).show()
                        }
                        finishUpdate(progressBarUpdate, update)
                        return@withContext
                    }
                }

                val updateCameraResult = withContext(Dispatchers.IO) {
                    deviceService.updateCamera(token, camera, cameraDTO.id)
                }
                // ERROR is the only status treated as a failure. Any other status counts as
                // success.
                if (updateCameraResult.status == Status.ERROR) {
                    Handler(Looper.getMainLooper()).post {
                        Snackbar.make(view, getString(R.string.generic_error) + ": " + updateCameraResult.message, Snackbar.LENGTH_SHORT).show()
                    }
                    finishUpdate(progressBarUpdate, update)
                    return@withContext
                }

                // On success, the form is replaced with Devices and the change is added to the
                // back stack.
                Handler(Looper.getMainLooper()).post {
                    parentFragmentManager.beginTransaction().replace(R.id.nav_container, Devices(), null)
                        .addToBackStack(null).commit()
                    Snackbar.make(
                        view,
                        getString(R.string.updated_successfully),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                finishUpdate(progressBarUpdate, update)
            }
        }
    }

    /**
     * Posts to the main looper, so it can be called from the IO coroutine. It hides the progress
     * bar and shows the update button again.
     */
    private fun finishUpdate(progressBarUpdate: ProgressBar, update: MaterialButton) {
        Handler(Looper.getMainLooper()).post {
            progressBarUpdate.visibility = View.GONE
            update.visibility = View.VISIBLE
        }
    }
}
