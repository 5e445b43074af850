/*
 * Reacts to each edit of a form field by choosing which device-setting sections of
 * CreateUpdateDevice are shown and copying the text into GlobalVariables.ipAddress. A shared
 * boolean reference records whether the field has content.
 */
package br.tv.cdn.nvr.device

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.mosaic.GlobalVariables
import kotlin.jvm.internal.Ref

/**
 * enabledFlag is a shared mutable reference, so its owner sees the value written here.
 */
class DeviceNameTextWatcher(private val enabledFlag: Ref.BooleanRef,private val fragment: CreateUpdateDevice) :
        TextWatcher {

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // Blank text clears the flag and hides the sections, and ipAddress keeps its last
        // non-blank value.
        if (charSequence.isBlank()) {
            enabledFlag.element = false
            fragment.hideAll()
        } else {
            enabledFlag.element = true
            val userName = GlobalVariables.username
            val cameraName = fragment.cameraMap[GlobalVariables.currentName]
            val getResourceCamera = fragment.requireContext().getString(R.string.cam)
            // For example, username GENERIC with the camera model shows the camera and RTSP
            // sections and hides this one. A model name missing from cameraMap gives null, which
            // never matches, so the camera and RTSP sections stay hidden.
            fragment.noGenericContainerView.visibility =
                    if (userName != "GENERIC") View.VISIBLE else View.GONE
            fragment.cameraContainerView.visibility =
                    if (cameraName == getResourceCamera) View.VISIBLE else View.GONE
            fragment.rtspContainerView.visibility =
                    if (userName == "GENERIC" && cameraName == getResourceCamera) View.VISIBLE else View.GONE
            GlobalVariables.ipAddress = charSequence.toString()
        }
    }

    override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
    ) {}

    override fun afterTextChanged(editable: Editable) {}
}
