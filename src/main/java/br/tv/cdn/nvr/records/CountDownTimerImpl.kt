package br.tv.cdn.nvr.records

import android.os.CountDownTimer

/**
 * Forwards each tick and the finish to the owning CountDownTimerExt, keeping its remainingMillis
 * and running flag current.
 */
class CountDownTimerImpl(
    millisInFuture: Long,
    private val remoteCountDown: CountDownTimerExt,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        // Cleared before the callback runs, so the callback sees the timer as stopped.
        remoteCountDown.running = false
        if (remoteCountDown.onFinish != null) {
            remoteCountDown.onFinish!!.invoke()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Stored so a rebuilt timer can resume from the last tick rather than from the start.
        remoteCountDown.remainingMillis = millisUntilFinished
        if (remoteCountDown.onTick != null) {
            remoteCountDown.onTick!!.invoke(millisUntilFinished)
        }
    }

}
