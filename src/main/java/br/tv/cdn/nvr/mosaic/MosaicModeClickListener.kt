/*
 * Handles a click that switches the mosaic layout: mode 0 stores camPage 2, mode 1 stores 6, and
 * any other mode stores 8, each resetting pageOffset to 0. Each branch shows the spinner and saves
 * the preferences. It then replaces the nav_container content with a new MosaicAdapter on the back
 * stack and posts a MosaicDismissRunnable to the button, so the spinner closes on a later pass of
 * the UI thread.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentTransaction
import br.com.francanetrc.nuv.mobile1.R

class MosaicModeClickListener(
    private val adapter: MosaicAdapter,
    private val editor: SharedPreferences.Editor,
    private val button: Button,
    private val mode: Int
    ): View.OnClickListener {

    override fun onClick(v: View?) {
        when(mode){
            0 -> {
                adapter.spinnerDialog?.show()
                editor.putInt("pageOffset", 0)
                editor.putInt("camPage",2)
                // apply writes to disk in the background, while the other branches use commit,
                // which writes synchronously.
                editor.apply()
                val fragmentTransaction: FragmentTransaction = adapter.parentFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.nav_container, MosaicAdapter())
                // Adding to the back stack lets Back undo this replacement and restore the
                // previous layout.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
                // Posting queues the dismissal on the UI thread instead of dismissing at once,
                // while the committed transaction is still pending.
                button.post((MosaicDismissRunnable(adapter,mode)))
            }
            1 -> {
                adapter.spinnerDialog?.show()
                editor.putInt("pageOffset", 0)
                editor.putInt("camPage",6)
                editor.commit()
                val fragmentTransaction: FragmentTransaction = adapter.parentFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.nav_container, MosaicAdapter())
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
                button.post((MosaicDismissRunnable(adapter,mode)))

            }
            else -> {
                adapter.spinnerDialog?.show()
                editor.putInt("pageOffset", 0)
                editor.putInt("camPage",8)
                editor.commit()
                val fragmentTransaction: FragmentTransaction = adapter.parentFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.nav_container, MosaicAdapter())
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
                button.post((MosaicDismissRunnable(adapter,mode)))

            }
        }
    }


}
