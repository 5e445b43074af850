/*
 * Switches to Dispatchers.Main and runs Scale1MinUiCoroutine on the same fragment, so the scale is
 * applied on the main thread.
 */
package br.tv.cdn.nvr.records

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Scale1MinCoroutine(private val fragment: TimelineFragment) {
    suspend operator fun invoke() {
        withContext(Dispatchers.Main){
            fragment.run {
                Scale1MinUiCoroutine(this).invoke()
            }

        }
    }
}
