/*
 * Saves the current time text in savedTime, then applies the "8x" scale to currentTimeline. A null
 * currentTimeView stores the string "null".
 */
package br.tv.cdn.nvr.records

class ScaleEndUiCoroutine(private val fragment: TimelineFragment) {
    operator fun invoke(){
        fragment.run {
            TimelineFragment.
            GlobalVariablesTimeline.savedTime = currentTimeView?.text.toString()
            applyScale(currentTimeline, "8x")

        }
    }
}
