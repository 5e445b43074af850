/*
 * Makes one radio button the selected one in a pair, then records its label as the current name.
 */
package br.tv.cdn.nvr.device

import android.view.View
import android.widget.RadioButton
import br.tv.cdn.nvr.mosaic.GlobalVariables

class RadioOptionClickListener(
    private val onClickListener: (RadioButton) -> Unit,
    private val selectedOption: RadioButton,
    private val otherOption: RadioButton,
    private val clickedOption: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (clickedOption) {
            0 -> {
                // The callback runs before the check states change, so it still sees the previous
                // checked state. Afterwards, currentName always holds selectedOption's text.
                onClickListener(selectedOption)
                selectedOption.isChecked = true
                otherOption.isChecked = false
                GlobalVariables.currentName = selectedOption.text.toString()
            }
            else -> {
                onClickListener(selectedOption)
                selectedOption.isChecked = true
                otherOption.isChecked = false
                GlobalVariables.currentName = selectedOption.text.toString()
            }
        }
    }
}
