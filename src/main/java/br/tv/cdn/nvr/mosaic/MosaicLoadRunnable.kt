/*
 * Runs MosaicLoadCoroutine for the adapter and activity inside runBlocking, so the calling thread
 * waits until it finishes.
 */
package br.tv.cdn.nvr.mosaic

import br.tv.cdn.nvr.MainActivity
import kotlinx.coroutines.runBlocking

class MosaicLoadRunnable(private val adapter: MosaicAdapter, private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        adapter.run {
            mainActivity.run {
                runBlocking(block = MosaicLoadCoroutine(adapter, this))
            }
        }
    }
}
