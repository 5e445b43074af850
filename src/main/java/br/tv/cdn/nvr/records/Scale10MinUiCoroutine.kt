/*
 * Applies the "10min" scale to the fragment's currentTimeline through applyScale.
 */
package br.tv.cdn.nvr.records

class Scale10MinUiCoroutine(private val fragment: TimelineFragment) {
    operator fun invoke(){
        fragment.run {
            applyScale(currentTimeline, "10min")
        }
    }
}
