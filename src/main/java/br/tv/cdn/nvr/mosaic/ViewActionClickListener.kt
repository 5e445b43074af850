/*
 * Serves several buttons, chosen by viewType. Value 0 toggles an ExoPlayer between mute and full
 * volume; 1 and 2 replace the navigation container with a mosaic or a Fullscreen fragment; any
 * other value leaves fullscreen. target and cont are cast to whatever each branch needs, so a
 * mismatch with viewType throws ClassCastException.
 */
package br.tv.cdn.nvr.mosaic

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import br.com.francanetrc.nuv.mobile1.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ViewActionClickListener(val target: Any?, private val cont: KeyEvent.Callback?, private val viewType: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (viewType) {
            0 -> target.also {
                (target as ExoPlayer).run {
                    // Any volume below 1, such as 0.5, becomes 1; a volume of 1 becomes 0. The
                    // icon is swapped to match.
                    if (volume < 1f) {
                        volume = 1f
                        (cont as FloatingActionButton).setImageResource(android.R.drawable.ic_lock_silent_mode)
                    } else {
                        volume = 0f
                        (cont as FloatingActionButton).setImageResource(android.R.drawable.ic_lock_silent_mode_off)
                    }
                }
            }
            // Only a non-null MediaItem target opens the fragment; the item itself is not passed
            // on.
            1 -> (cont as View).also {
                (target as MediaItem?)?.run {
                    it.context.run {
                        (this as AppCompatActivity).supportFragmentManager.beginTransaction().run {
                            replace(R.id.nav_container, MosaicAdapter(), null); addToBackStack(null); commit()
                        }
                    }
                }
            }
            2 -> (cont as View).also {
                // The target string is passed to the fragment under the fullscreen key.
                Fullscreen().also { fragment ->
                    fragment.arguments = Bundle().also { bundle -> bundle.putString("fullscreen", (target as String)) }
                    it.context.run {
                        (this as AppCompatActivity).supportFragmentManager.beginTransaction().run {
                            replace(R.id.nav_container, fragment, null); addToBackStack(null); commit()
                        }
                    }
                }
            }
            else -> target.also { (target as Fullscreen).exitFullscreen(cont as FragmentActivity) }
        }
    }
}
