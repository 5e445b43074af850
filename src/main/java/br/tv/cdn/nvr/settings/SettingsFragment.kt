/*
 * Builds a settings screen with a dark-mode switch and a language spinner, both backed by the
 * default SharedPreferences. onCreateView reads "darkTheme" into the top-level darkTheme flag and
 * mirrors it on the switch. It then gives one shared editor to both the switch's click listener
 * and languageSetup. Choosing a different language stores its position, resolves a language code
 * and recreates the activity.
 */
package br.tv.cdn.nvr.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.LocaleHelper
import br.tv.cdn.nvr.device.DeviceActionClickListener
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Top-level mutable flag visible across the package, reloaded from preferences each time this view
 * is created.
 */
var darkTheme = false

class SettingsFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val prefManager = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val view = inflater.inflate(R.layout.change_theme, container, false)
        val switchDarkMode = view.findViewById<SwitchMaterial>(R.id.darkMode)
        val spinner = view.findViewById<Spinner>(R.id.languageSpinner)

        darkTheme = prefManager.getBoolean("darkTheme", false)

        switchDarkMode.isChecked = darkTheme
        // Only the enabled state changes the switch label; otherwise the layout's own text stays.
        if (darkTheme)
            switchDarkMode.text = getString(R.string.enable_dark)

        // The switch listener and the spinner listener share this single editor instance.
        val editor = prefManager.edit()
        switchDarkMode.setOnClickListener(DeviceActionClickListener(switchDarkMode, this, editor, 9))

        this.languageSetup(spinner, prefManager, editor)

        return view
    }
    private fun languageSetup(spinner: Spinner, prefManager: SharedPreferences, editor: SharedPreferences.Editor) {
        val savedLanguage = prefManager.getInt("languageSelected", 0)
        // The selection is set before the listener is attached, and the spinner can still report
        // this initial position to it later; the early return below ignores that report.
        spinner.setSelection(savedLanguage)
        spinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Without this return, the recreated screen would see its saved position, recreate
                // again, and loop.
                if (position == savedLanguage) return
                editor.putInt("languageSelected", position)
                editor.putBoolean("languageSet", true)
                // Position 0 gives "pt", 1 gives "es", 2 gives "en", 3 follows the stored system
                // default, and anything else gives "pt".
                val language: String = when (position) {
                    0, 3 -> {
                        // Position 3 clears "languageSet" and maps systemDefaultLanguage with 1 as
                        // "en" and 2 as "es", a different order from the spinner positions; 0, 3
                        // or an unknown value give "pt". For example, a stored default of 2 yields
                        // "es".
                        if (position == 3) {
                            editor.putBoolean("languageSet", false)
                            when(prefManager.getInt("systemDefaultLanguage", 0)) {
                                0, 3 -> "pt"
                                1 -> "en"
                                2 -> "es"
                                else -> "pt"
                            }
                        }
                        else "pt"
                    }
                    1 -> "es"
                    2 -> "en"
                    else -> "pt"
                }
                // The edits are applied before recreation so that the new screen reads the updated
                // position.
                editor.apply()
                LocaleHelper.createLocalizedContext(requireContext(), language)
                // Recreating rebuilds the activity and this fragment, which reloads both
                // preferences.
                requireActivity().recreate()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
