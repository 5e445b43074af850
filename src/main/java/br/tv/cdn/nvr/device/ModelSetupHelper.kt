/*
 * Controls how a device's model is chosen and which related layouts are visible. It uses either a
 * spinner or a pair of radio buttons, and it reads shared values from GlobalVariables.
 * setupSpinner and setupModelRadioButtons each show one input and hide the other. The radio-button
 * path and updateVisibility both compute the visibility of the generic, generic-only and model
 * layouts from the manufacturer and the chosen label's type.
 */
package br.tv.cdn.nvr.device

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.mosaic.GlobalVariables

/**
 * Shows either the spinner or a pair of radio buttons for model choice. The extra layouts appear
 * when the chosen label maps in typeMapModel to the value of context.getString(R.string.cam).
 */
internal class ModelSetupHelper(
    val context: Context,
    val spinner: Spinner,
    val spinnerContainer: LinearLayout,
    val genericLayout: LinearLayout?,
    val genericOnlyLayout: LinearLayout?,
    val modelLayout: LinearLayout?,
    val typeMapModel: LinkedHashMap<String, String>
) {
    /**
     * labels needs at least two entries, or indexing throws. Only the first two are shown.
     */
    fun setupModelRadioButtons(
        labels: ArrayList<String>,
        selectedManufacturer: String,
        firstOption: RadioButton,
        secondOption: RadioButton
    ) {
        spinner.visibility = View.GONE
        spinnerContainer.visibility = View.VISIBLE

        firstOption.text = labels[0]
        secondOption.text = labels[1]

        // The generic layout hides for the "GENERIC" manufacturer. The model layout needs a
        // cam-type label and a non-blank GlobalVariables.ipAddress. The generic-only layout needs
        // a cam-type label under "GENERIC". For example, "GENERIC" with a cam label hides the
        // generic layout, shows the generic-only layout, and shows the model layout only if an IP
        // address is set.
        val onClickListener: (RadioButton) -> Unit = { radioButton ->
            val isGeneric = selectedManufacturer == "GENERIC"
            val isSelected = typeMapModel[radioButton.text.toString()] == context.getString(R.string.cam)
            val hasIpAddress = GlobalVariables.ipAddress.isNotBlank()

            genericLayout?.visibility = if (isGeneric) View.GONE else View.VISIBLE
            modelLayout?.visibility =
                if (hasIpAddress && isSelected) View.VISIBLE else View.GONE
            genericOnlyLayout?.visibility =
                if (isGeneric && isSelected) View.VISIBLE else View.GONE
        }

        firstOption.setOnClickListener { onClickListener(firstOption) }
        secondOption.setOnClickListener { onClickListener(secondOption) }

        // Setting isChecked does not fire the click listeners, so the listener is called directly
        // to make the layouts match the default first choice.
        firstOption.isChecked = true
        secondOption.isChecked = false
        onClickListener(firstOption)
    }

    /**
     * The context parameter shadows the class property; when it is null, the spinner gets a null
     * adapter and shows no labels.
     */
    fun setupSpinner(labels: ArrayList<String>, context: Context?) {
        spinner.visibility = View.VISIBLE
        spinnerContainer.visibility = View.GONE

        spinner.adapter = context?.let {
            ArrayAdapter(it, R.layout.item_line, labels)
        }

        spinner.setSelection(0)
    }

    /**
     * Unlike the radio-button listener, this checks GlobalVariables.username as the manufacturer
     * and currentName as the chosen label, and it does not check ipAddress.
     */
    fun updateVisibility() {
        if (GlobalVariables.username != "GENERIC") {
            genericLayout?.visibility = View.VISIBLE
        } else {
            genericLayout?.visibility = View.GONE
        }

        // A name missing from typeMapModel yields null, which never equals the cam string, so both
        // model layouts are hidden.
        val isSelected = typeMapModel[GlobalVariables.currentName] == context.getString(R.string.cam)

        if (isSelected) {
            modelLayout?.visibility = View.VISIBLE
            genericOnlyLayout?.visibility = if (GlobalVariables.username == "GENERIC") {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            modelLayout?.visibility = View.GONE
            genericOnlyLayout?.visibility = View.GONE
        }
    }
}
