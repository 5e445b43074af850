/*
 * Android CountDownTimer that reports into its CountDownTimerExt: each tick stores the remaining
 * time and calls onTick, and finishing clears running before calling onFinish.
 */
package br.tv.cdn.nvr.records

import android.os.CountDownTimer

class CountDownTimerImpl(
    millisInFuture: Long,
    private val countDown: CountDownTimerExt,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        countDown.running = false
        if (countDown.onFinish != null) {
            countDown.onFinish!!.invoke()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // PlayerControls.setPlaybackSpeed restarts from this value.
        countDown.remainingMillis = millisUntilFinished
        if (countDown.onTick != null) {
            countDown.onTick!!.invoke(millisUntilFinished)
        }
    }

}
