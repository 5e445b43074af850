/*
 * Saves the current time text in savedTime, then applies the "30min" scale. A null currentTimeView
 * stores the string "null".
 */
package br.tv.cdn.nvr.records

class Scale30MinUiCoroutine(private val fragment: TimelineFragment) {
    operator fun invoke(){
        fragment.run {
            TimelineFragment.GlobalVariablesTimeline.savedTime = currentTimeView?.text.toString()
            applyScale(currentTimeline, "30min")
        }
    }
}
