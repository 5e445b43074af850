/*
 * Hides the active menu's floating button container with its animation, then sets the container's
 * bottom margin by screen orientation; in landscape it also hides the optional frame.
 */
package br.tv.cdn.nvr.mosaic

import android.content.res.Configuration
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.LinearLayout
import kotlin.Lazy

class FabHideRunnable(
    private val activeMenu: ActiveMenu, private val parentView: View,
    private val fabFrame: LinearLayout?, private val fabHideAnimation: Lazy<*>
) : Runnable {
    override fun run() {
        activeMenu.run {
            fabHideAnimation.run {
                fabContainer.run {
                    // Reading value forces the lazy animation, which must be an Animation.
                    startAnimation(value as Animation)
                    visibility = View.GONE
                }
            }
            // If the context is null, orientation is null and the portrait branch runs.
            val orientation = parentView.context?.resources?.configuration?.orientation
            val params =
                fabContainer.layoutParams as ViewGroup.MarginLayoutParams
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    fabFrame?.visibility = View.GONE
                    // The margin is converted from dp with the system display metrics: at density
                    // 2.0, 15 dp is 30 px and 65 dp is 130 px.
                    params.bottomMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 15f,
                        Resources.getSystem().displayMetrics
                    ).toInt()
                }
                else -> {
                    params.bottomMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 65f,
                        Resources.getSystem().displayMetrics
                    ).toInt()
                }
            }
        }
    }
}
