package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.MainActivity
import kotlinx.coroutines.runBlocking

class MosaicLoadRunnable(private val adp: MosaicAdapter, private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        adp.run {
            mainActivity.run {
                // runBlocking holds whichever thread runs this Runnable until MosaicLoadCoroutine
                // finishes.
                runBlocking(block = MosaicLoadCoroutine(adp, this))
            }
        }
    }
}
