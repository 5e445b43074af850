package br.tv.cdn.nvr.records

class CountDownTimerExt(
    var tickInterval: Long,
    var onTick: ((Long) -> Unit)? = null,
    var onFinish: (() -> Unit)? = null,
    var timer: CountDownTimerImpl? = null,
    var remainingMillis: Long = 0,
    var running: Boolean = false
) {
    /**
     * Does nothing unless running, so repeated calls cancel the timer only once.
     */
    fun stop() {
        if (!this.running) {
            return
        }
        this.timer?.cancel()
        this.running = false
    }

    /** A fresh platform timer for the remaining time; CountDownTimer's interval is fixed at construction. */
    fun createTimer(millis: Long, interval: Long): CountDownTimerImpl = CountDownTimerImpl(millis, this, interval)
}
