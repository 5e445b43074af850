/*
 * Saves edits to a camera. On click it swaps the save button for a progress bar and runs
 * CameraDetails.updateCamera in a coroutine, passing every form widget, the current password, the
 * service, the token and the camera. The widgets themselves are passed, not their values, so
 * updateCamera reads the form as it stands when it runs.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner

import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateCameraListener (
    private val owner: CameraDetails,
    private val nameInput: TextInputEditText,
    private val addressInput: TextInputEditText,
    private val portInput: TextInputEditText,
    private val rootView: View,
    private val progressBar: ProgressBar,
    private val saveButton: MaterialButton,
    private val camera: CameraDTO,
    private val usernameInput: TextInputEditText,
    private val subscriptionMap: LinkedHashMap<*, *>,
    private val spinner: Spinner,
    private val extraInput: TextInputEditText,
    private val alarmSwitch: SwitchMaterial,
    private val audioSwitch: SwitchMaterial,
    private val recordSwitch: SwitchMaterial,
    private val pushSwitch: SwitchMaterial,
    private val secureSwitch: SwitchMaterial,
    private val passRef: Ref.ObjectRef<String?>,
    private val deviceService: DeviceService,
    private val token: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Read from the ref on each click, so changes made after construction are picked up; null
        // becomes an empty string below.
        val password = passRef.element
        progressBar.visibility = View.VISIBLE
        saveButton.visibility = View.GONE
        // A new scope on the main dispatcher is created per click, so the call runs on the UI
        // thread and nothing here cancels it.
        CoroutineScope(Dispatchers.Main).launch {
            // Generic types are erased, so this cast cannot fail here; a key or value of another
            // type would only fail where updateCamera reads it.
            @Suppress("UNCHECKED_CAST")
            owner.updateCamera(addressInput,
                portInput, usernameInput,
                nameInput,
                subscriptionMap as MutableMap<String?, Int?>,
                spinner, extraInput,
                alarmSwitch,
                audioSwitch,
                recordSwitch,
                pushSwitch,
                secureSwitch,
                password.orEmpty(),
                deviceService,
                token, rootView,
                progressBar, saveButton,
                camera)
        }
    }
}
