/*
 * Switches to Dispatchers.Main and runs ScaleEndUiCoroutine on the same fragment, so the scale is
 * applied on the main thread.
 */
package br.tv.cdn.nvr.records

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScaleEndCoroutine(private val fragment: TimelineFragment) {
    suspend operator fun invoke() {
        withContext(Dispatchers.Main){
            fragment.run {
                ScaleEndUiCoroutine(this).invoke()
            }

        }
    }
}
