/*
 * Waits three seconds, then plays the fade-out animation on the given layout; ticks do nothing.
 */
package br.tv.cdn.nvr.files

import android.os.CountDownTimer
import android.view.animation.Animation
import android.widget.LinearLayout

class ShareDownloadTimer(private val linearLayout: LinearLayout, private val fadeOut: Animation) :
    CountDownTimer(3000, 1000) {
    override fun onTick(millisUntilFinished: Long) {}
    override fun onFinish() {
        linearLayout.startAnimation(fadeOut)
    }
}
