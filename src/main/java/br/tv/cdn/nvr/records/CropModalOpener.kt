/*
 * Opens a crop dialog from the crop button and, while it is showing, makes timeline touches update
 * its start and end labels instead of acting as usual. It swaps the timeline's touch listener when
 * the dialog opens and puts a TimelineTouchListener back when it closes, and it hands the labels
 * and the dialog itself to the edit and action listeners.
 */
package br.tv.cdn.nvr.records

import android.app.AlertDialog
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowMetrics
import android.widget.Button
import android.widget.TextView
import br.com.francanetrc.nuv.mobile1.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import java.time.format.DateTimeFormatter

class CropModalOpener(
        private val fragment: TimelineFragment,
        private val windowMetrics: WindowMetrics,
        private val gestureDetector: ScaleGestureDetector,
        private val startFormatter: DateTimeFormatter,
        private val endFormatter: DateTimeFormatter,
        private val cropButton: FloatingActionButton,
        private val label: String
): View.OnClickListener {
        override fun onClick(view: View?) {
                val modalView = fragment.layoutInflater.inflate(R.layout.crop_modal, null)
                val startTsText = modalView.findViewById<TextView>(R.id.startTS)
                val endTsText = modalView.findViewById<TextView>(R.id.endTS)
                // Stored on the fragment as cropWidth before timestamp-picking starts.
                fragment.cropWidth = windowMetrics.bounds.width()
                fragment.timelineView?.setOnTouchListener(
                        TimestampTouchListener(fragment, gestureDetector, startFormatter, startTsText, endFormatter, endTsText))
                // These look up the same startTS and endTS views as above, typed as
                // TextInputEditText for the click and action listeners.
                val startTextInput = modalView.findViewById<TextInputEditText>(R.id.startTS)
                val endTextInput = modalView.findViewById<TextInputEditText>(R.id.endTS)
                TimelineFragment.initTimestamps(startTsText, endFormatter, endTsText)
                val action = modalView.findViewById<Button>(R.id.crop_button)

                val alertDialog = AlertDialog.Builder(fragment.requireContext())
                        .setView(modalView)
                        .setCancelable(true).create()
                // Set before show, so every way of closing the dialog, including a cancel by back
                // press or outside tap, hands timeline touches back to a TimelineTouchListener.
                alertDialog.setOnDismissListener { fragment.timelineView?.setOnTouchListener(TimelineTouchListener(fragment, gestureDetector, startFormatter, endFormatter)) }
                alertDialog.show()
                // The last argument tells CropEditClickListener which label is being edited: 0 for
                // the start field, 1 for the end field.
                startTextInput.setOnClickListener(
                        CropEditClickListener(fragment, startFormatter, startTsText, endTsText, modalView, 0)
                )
                endTextInput.setOnClickListener(
                        CropEditClickListener(fragment, startFormatter, startTsText, endTsText, modalView, 1)
                )
                // Receives the dialog itself along with both fields and labels.
                action.setOnClickListener(
                        TimelineActionListener(fragment, cropButton, startTextInput, endTextInput, label, startTsText, endFormatter, endTsText, alertDialog)
                )
        }
    }
